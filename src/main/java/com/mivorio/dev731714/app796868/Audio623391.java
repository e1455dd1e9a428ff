/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView and drives a bound AudioService
 * for playback, alongside a bound AudioCacheService whose per-track cache state the rows display.
 * onStart binds both services and registers four local broadcast receivers, and onStop unbinds and
 * unregisters them, so services and receivers are only connected between those two calls. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * a playlist manager service that answers by broadcast, after which refreshList shows it and any
 * pending autoplay is consumed. Context menu actions assign a track as ringtone, notification or
 * alarm sound after permission checks, share it, manage its cached copy, or open a track info
 * dialog filled by background tasks.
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
 * Serves as click listener for the transport and indicator buttons and as the adapter's row-click
 * and context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateContextMenu with a row number that later becomes the context menu item id.
 */
public class Audio623391 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Cache file the cache service is pointed at when it connects; right after, the service is
     * asked to load and merge a second, activity-named cache file, so both sets of entries are
     * visible to the rows.
     */
    private static final String CACHE_FILE_NAME          = "audio_cache.dat";
    /**
     * Name under which the playlist manager loads, saves and expands this screen's playlist. Every
     * load, save and expand intent passes it, and the group 11 download builds its pending load
     * intent from it, so all of them act on one stored playlist.
     */
    private static final String PLAYLIST_FILE_NAME       = "Audio623391_playlist.json";
    /**
     * Preferences file holding the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE.
     * The scroll position and player state go elsewhere, into the activity's own preferences
     * through getPreferences.
     */
    private static final String PREFS_FILE_NAME          = "com.mivorio.dev731714.app796868.AudioActivity";
    /**
     * Keys from here to PLAYLIST_HAS_URIS name values in the instance state bundle;
     * onSaveInstanceState writes them and onCreate reads them back. The string stored under a key
     * need not match the constant's name, as PLAYLIST_HAS_URIS and TITLE_STATE show.
     */
    private static final String GETTING_TRACK_INFO       = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML          = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO       = "ShowingTrackInfo";
    private static final String TITLE_STATE              = "StatusText";
    private static final String TRACK_INFO_TITLE         = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM         = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST        = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR          = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST     = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION   = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y      = "TrackInfoScrollY";
    private static final String START_PROGRESS_PENDING   = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION      = "NeedRefreshAction";
    private static final String PLAYLIST_HAS_URIS        = "PlaylistIsExpandable";
    /**
     * Key used in the activity's own preferences, not in the bundle: saveScroll writes the first
     * fully visible row under it and restoreScroll reads it, with 0 as the default.
     */
    private static final String SCROLL_POSITION          = "listIndex";
    /**
     * Prefix for the ringtone broadcast actions below and for the three extras put on the
     * SetRingtoneService intent in setAsSound.
     */
    private static final String RINGTONE_MANAGER         = "com.mivorio.dev731714.app796868.SetRingtoneService";
    private static final String RINGTONE_SET             = RINGTONE_MANAGER + ".RINGTONE_SET";
    private static final String RINGTONE_ERROR           = RINGTONE_MANAGER + ".ERROR";

    /**
     * Ids for the two managed dialogs. Showing TRACK_INFO_WORKING is what starts a lookup, because
     * onPrepareDialog launches the task for trackInfoItem; showTrackInfo then removes it and shows
     * TRACK_INFO_DIALOG with the results.
     */
    private static final int TRACK_INFO_DIALOG    = 2;
    private static final int TRACK_INFO_WORKING   = 3;

    /**
     * Assignment kinds stored in pendingType. The same values double as request codes for the
     * storage permission request, so onRequestPermissionsResult can tell from the code alone which
     * sound to assign.
     */
    private static final int ACTION_ASSIGN_RINGTONE      = 1;
    private static final int ACTION_ASSIGN_NOTIFICATION  = 2;
    private static final int ACTION_ASSIGN_ALARM         = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it is kept
     * apart from the three assignment codes, which go to onRequestPermissionsResult.
     */
    private static final int ACTION_SETTINGS_PERMISSION  = 50;
    /**
     * Index handed to StationNames.getName when a share has no track text to offer, both in the
     * toolbar share action and in the context menu share.
     */
    int stationIndex = -1;


    /**
     * Texts shown in the track info dialog. showTrackInfo fills them, onPrepareDialog reads them,
     * and they travel through the bundle so the dialog can be rebuilt after recreation. An empty
     * or null field hides its heading, separator and text, except the title, which falls back to a
     * placeholder.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; it is non-null from the context menu choice until
     * showTrackInfo or a cancel clears it. It is saved in the bundle, and onCreate treats a
     * restored value as a lookup in progress, which makes the playlist load ask for a max age of
     * 0.
     */
    AudioItem trackInfoItem;
    /**
     * Task currently fetching info; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last text passed to setTitle. It is saved in the bundle so the title line survives
     * recreation, and several handlers compare it with the no_track string to decide whether a new
     * text may overwrite it.
     */
    private String statusText;
    /**
     * URI of the last live stream whose lookup came back with no metadata; isNewHtml compares
     * against it so that stream is not queried again and empty metadata is shown instead. Being
     * volatile, a write made on any thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState captures it from the live scroller,
     * onPrepareDialog reapplies it with a posted scrollTo, and showTrackInfo resets it to 0 for
     * each new result.
     */
    int trackInfoScrollY;

    /**
     * Sound assignment waiting on a permission answer: the kind (one of the ACTION_ASSIGN values)
     * and the playlist row. Both return to -1 once the assignment runs or is refused, and
     * onActivityResult continues only when both differ from -1.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    /**
     * Replaced on every onStart with the mode read from PodcastPreferences.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Tints for the control icons and texts. applyColors replaces both, and the shuffle and repeat
     * indicators choose one or the other depending on their mode.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    boolean showingTrackInfo;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested marks a bind call
     * whose connection may still be pending. Together they keep onStart from binding twice and let
     * onStop unbind a connection that has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gates for the context menu entries; each is checked both when the menu is built and again
     * when its item is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Flipped by each blink tick so the elapsed-time view alternates between visible and invisible
     * while a track is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity object is built, on the main thread, so runnables posted to it
     * from task callbacks run there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;
    private Playlist playlist;
    /**
     * True when the track resources must be expanded by the playlist manager. It is saved in the
     * bundle and decides whether onRestart reloads and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Autoplay requests from a fresh launch. autoPlayTrack holds a row from the launch intent's
     * AutoPlayTrack extra; otherwise autoPlayPending asks for row 0. Whichever of
     * onServiceConnected or refreshList first has both a playlist and a service consumes the
     * request, whether or not it plays.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity is retained for a configuration change and cleared in onPause.
     */
    private boolean configChanging;
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private PlaylistLoadTask playlistLoader;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Service instance taken from the binder on connection and cleared in onDestroy; almost every
     * use checks it for null first.
     */
    private AudioService audioService;
    /**
     * At most one sync task is kept: startCacheSync cancels the previous one before starting
     * another, and onStop cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;
    /**
     * Holds the return value of bindService, so a bind that fails leaves it false and the next
     * onStart tries again.
     */
    private boolean cacheBound;
    /**
     * Refresh action item, found in onCreateOptionsMenu when needRefreshAction keeps it in the
     * menu and null otherwise. showRefresh and hideRefresh expand or collapse its action view
     * through it.
     */
    private MenuItem refreshItem;
    /**
     * Progress asked for before the menu existed; onCreateOptionsMenu shows it once refreshItem is
     * found. It is saved in the bundle so a pending progress survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved in
     * the bundle.
     */
    private boolean needRefreshAction;
    View trackInfoView;

    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the tag "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean showDefaults = true;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * On connection the activity takes the service instance from the binder's reference, redraws
     * the controls and reconciles playlists: a service with no tracks takes this playlist, a
     * service holding one with the same id gives its instance to the activity and adapter, and a
     * service on another playlist is left as it is. Any pending autoplay is then consumed.
     */
    private ServiceConnection audioConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    ServiceBinder binder = (ServiceBinder)service;
                    // The reference can yield null, which is why each following step checks
                    // audioService again.
                    audioService = (AudioService)binder.serviceReference.get();
                    serviceBound = true;
                    updatePlaybackUi();
                    if (audioService != null) {
                        // A service paused on this playlist restarts the blinking elapsed time,
                        // since the paused-state broadcast may have been sent while the receiver
                        // was not registered.
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                    if (playlist != null && audioService != null) {
                        Playlist pl = audioService.getPlaylist();
                        // A service with no playlist or an empty one takes ours. playerType 0 and
                        // autoplay off mean that handing it over does not start playback by
                        // itself.
                        if (pl == null || pl.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                        }
                        else if (playlist.hasSameId(pl)) {
                            playlist = pl;
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(pl);
                            }
                        }
                        // Autoplay may only interrupt a stopped service or one paused on a
                        // different playlist. It is evaluated after the hand-over above, so a
                        // service that just took this playlist counts as holding the same one; for
                        // example, paused there gives false and the paused track stays put.
                        boolean canAutoPlay = audioService.isStopped()
                                || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                        // An explicit row wins over the generic request. Both flags are cleared
                        // even when playback is refused, so a request is never retried on a later
                        // connection or refresh.
                        if (autoPlayTrack >= 0) {
                            if (canAutoPlay)
                                playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        }
                        else if (autoPlayPending) {
                            if (canAutoPlay)
                                playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                    // Indicators are redrawn from the resolved modes because the playlist may just
                    // have been replaced by the service's instance.
                    updateShuffleIcon(shuffleMode());
                    updateRepeatIcon(repeatMode());
                }
                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Only the bound flag is cleared here; audioService keeps its last value until
                    // onDestroy.
                    serviceBound = false;
                }
            };

    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    ServiceBinder binder = (ServiceBinder)service;
                    cacheService = (AudioCacheService)binder.serviceReference.get();
                    cacheBound = true;
                    // The cache service is pointed at the shared cache file and then asked to load
                    // and merge the activity-named one, so the entries from both files are
                    // available to the rows.
                    cacheService.selectFile(CACHE_FILE_NAME);
                    cacheService.loadAndMerge("Audio623391_cache.dat");
                    // The rows show the tracks' cache state.
                    if (recyclerView != null && recyclerView.getAdapter() != null) {
                        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
                    }
                    // Reconciles each playlist entry with the cache now that the service is
                    // present; the result redraws the rows if anything changed.
                    startCacheSync();
                }
                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Only the references are dropped; cacheBound stays true, so onStop still
                    // unbinds this connection.
                    cacheService = null;
                    playlistLoader =  null;
                }
            };

    /**
     * Each tick flips the elapsed-time view between visible and invisible; the timer is started on
     * pause and stopBlink ends it with the view left visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and reposts itself only while the service is
     * playing, so the chain ends by itself after pause or stop. A position of -1 shows 0:00 and is
     * passed to the seek bar, which clamps it to its minimum.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int pos = audioService.getCurrentPosition();
                            if (pos != -1) {
                                seekBar.setProgress(pos);
                                setCurrentTime(TimeFormatter.format(pos));
                            }
                            else {
                                seekBar.setProgress(pos);
                                setCurrentTime("0:00");
                            }
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        }
                    }
                }
            };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio623391_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A vibrant value of -1 means no swatch color, so the controls keep their background. The
     * muted value goes to applyColors, which treats -1 the same way and falls back to the toolbar
     * theme's control color.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int mutedDark) {
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(mutedDark);
    }

    /**
     * Overridden without calling super, so the base class does nothing extra when the user leaves
     * by the home key.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handled items return true; unknown items, and repeat items when there is no playlist, go to
     * the superclass. The shuffle items change the mode but leave retValue false, so they are
     * still passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                    retValue = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
                    retValue = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,null);
                    retValue = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
                break;
            }
            // This screen always reports that there is no current track to go to.
            case R.id.goto_current_track: {
                Toast.makeText(Audio623391.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retValue = true;
                break;
            }
            // The scroll is saved first so the rebuilt list comes back to the same row, then the
            // manager is asked to expand the playlist again, which also shows the refresh
            // progress.
            case R.id.refresh: {
                saveScroll();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                retValue = true;
                break;
            }
            // Stop is sent as the service's own stop action through startService, so it works even
            // when the service is not playing this playlist.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                retValue = true;
                break;
            }
            // Share text comes from three tiers: the service's now-playing text plus a remote
            // item's URI when a track is prepared; else a description of this playlist's current
            // item; else the station name. Example: now playing "Song" on a remote item gives the
            // listening_to text for "Song", a space, then the item's URI.
            case R.id.share: {
                String playing = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null) {
                        if (trackTitle.length() > 0) {
                            // The no_track placeholder is never shared as if it were a title.
                            if (!trackTitle.equals(getString(R.string.no_track))) {
                                playing = getString(R.string.listening_to, trackTitle);
                            }
                        }
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (current.isRemote()) {
                            if (playing.length() > 0) {
                                playing = playing + " ";
                            }
                            playing = playing + current.uri;
                        }
                    }
                }
                else if (playlist != null) {
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        playing = describe(playlist.getCurrentItem());
                    }
                }
                // Empty text at this point falls back to the station name in the listening_to
                // format.
                if (playing.length() == 0) {
                    playing = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playing);
                startActivity(shareIntent);
                retValue = true;
                break;
            }
            default: {
                break;
            }
        }

        return retValue || super.onOptionsItemSelected(item);
    }

    /**
     * Share is forced into the toolbar with its icon or removed entirely. Refresh is kept only
     * when needRefreshAction is set, and a progress request made before the menu existed is
     * applied now through showRefresh.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefresh();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs each time the menu opens, checking the submenu item that matches the resolved shuffle
     * and repeat modes, so choices made with the indicator buttons show up here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = shuffleMode();
                MenuItem modeItem = subMenu.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = repeatMode();
                // Off is the default, so any repeat mode not matched below checks the off item.
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Managed dialogs are built once per id and reused; their content is set in onPrepareDialog.
     * The progress dialog is always removed rather than dismissed, so each new lookup rebuilds it
     * and runs onPrepareDialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill the fields and onSaveInstanceState
                // can read the scroller's position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Both ways of closing clear showingTrackInfo, so a later save
                                    // does not record the dialog as open and onPrepareDialog stops
                                    // filling it.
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
            case TRACK_INFO_WORKING:
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task, forgets the task and
                // the item, and removes the dialog so the next lookup builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_WORKING);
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
     * Runs before every showing of a managed dialog. For the result dialog it shows each field
     * only when it has text; for the progress dialog it starts the background lookup, so showing
     * TRACK_INFO_WORKING is what begins a fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case TRACK_INFO_DIALOG:
                // Nothing is filled once the user has closed the dialog or when the view has not
                // been built.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title string; the other fields are
                        // hidden instead when empty.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Heading, separator line and text appear or disappear together; the same
                    // pattern repeats for album, year, stream metadata and description.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the current pass rather than
                            // immediately, restoring the position saved before recreation or 0 for
                            // a new result.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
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
                }
                break;
            case TRACK_INFO_WORKING:
                // The item is set by the context menu before showDialog; with none, the dialog
                // removes itself on the next handler pass.
                final AudioItem track = trackInfoItem;
                if (track != null) {
                    // Live streams are queried through ShoutcastInfoTask unless this same URI last
                    // came back empty, in which case empty metadata is shown at once without
                    // starting a task.
                    if (track.trackType.isLiveStream()) {
                        if (isNewHtml(track.uri)) {
                            trackInfoItem = track;
                            StreamInfoCallback callback = new StreamInfoCallback(track);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{track.uri});
                        }
                        else {
                            showTrackInfo(track, StreamMetadata.empty());
                        }
                    }
                    else {
                        trackInfoItem = track;
                        AssetInfoCallback callback = new AssetInfoCallback(track);
                        // Bundled assets are opened by file descriptor, prefixed with the
                        // playlist's folder when it is non-empty. Example: folder "music" and uri
                        // "a.mp3" open "music/a.mp3"; a null playlist or empty folder opens
                        // "a.mp3".
                        if (track.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String assetFile = track.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetFile = folder + "/" + assetFile;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetFile);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (final IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Audio623391.this,
                                                    track.uri + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
                                            removeDialog(TRACK_INFO_WORKING);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Other non-live tracks are read by StreamInfoTask with the asset
                            // callback, so an empty result here never marks the URI as bad.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{track.uri});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_WORKING);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the lookup in progress, the last empty stream, the dialog texts and scroll, the
     * refresh state, expandability and title text; onCreate reads them back. The scroll is taken
     * from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo  && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_PENDING, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_HAS_URIS, playlistExpandable);
        outState.putString(TITLE_STATE, statusText);
    }

    /**
     * Nothing extra is restored here; every saved value is read back in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Gives the service this playlist and starts the play action at the playlist's
                // current index, or 0 when there is no playlist.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        analyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // When the service plays this playlist it moves to the previous track itself;
                // otherwise only the local current index moves and the rows redraw, without
                // starting playback. The next button below follows the same rule.
                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = repeatMode();
                    switch (repeatMode) {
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
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE with a toast.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = shuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll, player state and current row are stored on every pause, so restoreScroll finds
        // them whenever the list is shown again.
        saveScroll();

        configChanging = false;
    }

    /**
     * Returning to a stopped screen with an expandable playlist resets the ads, then expands again
     * if the stored playlist was already expanded, or loads a saved one if it is no older than
     * 86,400,000 ms, which is 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio623391_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Any lookup still running is cancelled and the blink timer stopped; the services were
        // already unbound in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the controls from a stub, wires the button listeners, sets up the list, restores
     * bundle state and decides autoplay, then either starts a playlist load or builds the playlist
     * inline; ads and colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio623391_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout instead of one
            // assigned by the stub.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton indShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indShuffle != null) {
            indShuffle.setOnClickListener(this);
        }
        ImageButton indRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indRepeat != null) {
            indRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingTrackDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                showingTrackDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(TITLE_STATE);
            if (statusText != null) {
                setTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_HAS_URIS);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The autoplay row is read only on a fresh start; after recreation it stays -1 so
            // nothing plays again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Opening from the notification never autoplays, so tapping it just shows the screen.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Unless the playlist manager is already loading or expanding, the list is loaded or built
        // here. Otherwise it arrives by broadcast, so nothing is built here.
        if (! Audio623391_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio623391_track_types, R.array.Audio623391_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // When a track info dialog was open or being fetched before recreation, a max age
                // of 0 ms is passed; otherwise a stored playlist up to 24 hours old is accepted.
                long maxAgeMs = showingTrackInfo || showingTrackDialog ? 0L : 86400000L;
                startPlaylistLoad(maxAgeMs);
            }
            else {
                // Playlists that need no expansion are built synchronously from the four resource
                // arrays with the current modes and shown at once through refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.templateName = "Audio623391/playlist_146";
                expander = expander.fromResources(this, R.array.Audio623391_track_files,
                        R.array.Audio623391_track_titles,
                        R.array.Audio623391_track_descriptions,
                        R.array.Audio623391_track_types);
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = shuffleMode();
                expander.repeatMode = repeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio623391_track_types, R.array.Audio623391_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion started earlier may still be running. showRefresh remembers the request
            // until the menu exists.
            if (Audio623391_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the control color from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Playback mode is reread on every start, so a preference change made elsewhere applies on
        // return.
        playerType = PodcastPreferences.getPlaybackMode(this);
        // The START action and a player type of 0 travel on the bind intent; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null and unregistered and
        // nulled in onStop, so a start never registers one twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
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
            IntentFilter filter =
                    new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev731714.app796868.Audio623391.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio623391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio623391.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio623391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio623391.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Controls are redrawn from whatever service is known now; onServiceConnected redraws them
        // again once the bind completes.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved, unless the manager is already saving or expanding it,
        // so the next launch can load it instead of expanding again.
        if (playlistExpandable) {
            if (!Audio623391_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task holds a reference to this activity, so it is cancelled at stop.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The audio service is unbound when a connection was made or a bind is still pending at
        // stop.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cached view references are dropped so the next updates look them up again.
        titleView = null;
        seekBar = null;
        // Collapses any refresh progress and clears a pending request for it.
        hideRefresh();
    }

    /**
     * A muted value of -1 takes the active color from the toolbar theme's control color; any other
     * value is used directly. The inactive color is derived from the active one through the theme,
     * or equals it when the theme attribute is missing. Transport buttons and time texts take the
     * active tint, the two indicators the inactive one.
     */
    private void applyColors(int muted) {
        if (muted == -1) {
            int theme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.activeColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, theme));
            }
        }
        else {
            this.activeColor = muted;
        }
        int activeColor = this.activeColor;
        this.inactiveColor = activeColor;

        int theme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, theme), activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * The view is looked up once and cached; if it is missing the call does nothing. setTotalTime
     * below works the same way.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * The text is recorded even when the view is missing, so it is saved in the bundle and
     * compared against later.
     */
    private void setTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are present, appends the URI for
     * remote items, and uses the bare URI when there is no title. Example: title "Song", artist
     * "Band" and year "1999" give "Song (Band, 1999)".
     */
    private String describe(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // With no artist, album or year the title stands alone without parentheses.
                if (haveArtist || haveAlbum || haveYear) {
                    description = title + " (";
                    if (haveArtist) {
                        description += artist;
                        if (haveAlbum) description += ", " + album;
                        if (haveYear) description += ", " + year;
                    }
                    else if (haveAlbum) {
                        description += album;
                        if (haveYear) description += ", " + year;
                    }
                    else if (haveYear) {
                        description += year;
                    }
                    description += ")";
                }
                else {
                    description = title;
                }
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else {
                // An untitled item is described by its URI alone, whether remote or not; an item
                // with neither gives "".
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to format, and a null item gives "".
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Produces "audio_event" by lowercasing "Audio" and adding the suffix.
     */
    private static String analyticsEvent() {
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int rowNumber) {
        // Negative row numbers are ignored; any other row starts playing at once.
        if (rowNumber < 0) {
            return;
        }
        playTrack(rowNumber);
        analyticsEvent();
        getActivityTitleForAnalytics();
    }

    //region Context Menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, int rowNumber) {
        // The row number becomes each entry's item id and the group id picks the action in
        // onContextItemSelected: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
        // share. A missing playlist or invalid row gives no entries.
        if (playlist == null || !playlist.isValidIndex(rowNumber)) {
            return;
        }
        AudioItem item = playlist.getItem(rowNumber);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, rowNumber, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a device with telephony, as decided by hasTelephony.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, rowNumber, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, rowNumber, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, rowNumber, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, rowNumber, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row and the group id the action. An id of -1 is not a row and
        // goes to the superclass; groups handled here return true whether or not anything
        // happened.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Sound assignment first needs the write-settings grant. Without it the user is sent
            // to the settings screen and the choice waits in pendingType and pendingTrack until
            // onActivityResult.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ACTION_ASSIGN_RINGTONE, index);
                    } else {
                        requestSettingsPermission(ACTION_ASSIGN_RINGTONE, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ACTION_ASSIGN_NOTIFICATION, index);
                    } else {
                        requestSettingsPermission(ACTION_ASSIGN_NOTIFICATION, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ACTION_ASSIGN_ALARM, index);
                    } else {
                        requestSettingsPermission(ACTION_ASSIGN_ALARM, index);
                    }
                }
                break;
            // A track whose description is empty falls back to the station name; a missing
            // playlist or item shows a toast and shares nothing.
            case 4: {
                if (shareAllowed) {
                    String extraText = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            extraText = describe(track);
                            if (extraText.length() == 0) {
                                extraText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    Intent shareIntent = null;
                    if (extraText != null) {
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Setting trackInfoItem and then showing the progress dialog starts the lookup, since
            // onPrepareDialog launches the task.
            case 6: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        trackInfoItem = track;
                        showDialog(TRACK_INFO_WORKING);
                    }
                }
                break;
            }
            // Downloads a cacheable, non-live track and gives the cache service a pending intent
            // for AudioService's PLAY action on this row, carrying the playlist id, the manager's
            // action prefix, the title and a pending load intent for the stored playlist. Each
            // pending intent gets its own request code from RequestCodes.next, so they do not
            // replace one another.
            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
                        int downloadId = RequestCodes.next();
                        String uri = track.uri;
                        String title = track.title;
                        Intent playActionIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY",
                                null, this, AudioService.class);
                        playActionIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
                        playActionIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playActionIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", playlist.id);
                        }
                        playActionIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio623391_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playActionIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                        }
                        Intent playlistManager = Audio623391_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        playActionIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistManager, 0));
                        PendingIntent downloadIntent = PendingIntent.getService(this, downloadId, playActionIntent, 0);
                        if (downloadIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(uri, false, true, downloadIntent);
                            } else {
                                Intent downloadFileIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadFileIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", uri);
                                downloadFileIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                downloadFileIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", downloadIntent);
                                startService(downloadFileIntent);
                            }
                            analyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download with autoplay off, through the bound service or a DOWNLOAD intent
            // when the service is not bound.
            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(track.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Deletes the track's cached file through the bound service, or through a DELETE
            // intent when it is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound service; without it nothing happens.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            // Both of these groups simply play the row and log the event.
            case 14: {
                playTrack(index);
                analyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrack(index);
                analyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            // Resets the stored position to 0. For the service's current track on this playlist it
            // also seeks to 0; for any other track only the cache service's stored position
            // changes, and only when that service is bound. Rows redraw only when a reset
            // happened.
            case 18: {
                boolean reset = false;
                if (audioService != null && playlist != null) {
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(index), 0);
                        }
                        reset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUri(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Pause and stop below act only when the row is the service's current track on this
            // playlist; other rows are ignored.
            case 16: {
                if (audioService != null && playlist != null) {
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }
    //endregion

    //region Playlist Broadcast Receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the playlist manager's replies: a loaded or expanded playlist replaces this
            // one, a failed load starts an expansion, and an expansion error collapses the
            // progress.
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio623391.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: the service will take the new playlist when it has none
                // or holds one with the old playlist's id.
                boolean serviceMatch = false;
                if (audioService != null && audioService.getPlaylist() == null) {
                    serviceMatch = true;
                }
                else if (audioService != null && audioService.getPlaylist().hasSameId(playlist)) {
                    serviceMatch = true;
                }
                boolean replacePending = serviceMatch;

                // Modes are read before the swap, so the new playlist carries the modes in effect
                // now rather than whatever the loaded object held.
                Playlist.RepeatMode repeatMode = repeatMode();
                Playlist.ShuffleMode shuffleMode = shuffleMode();
                Playlist playlist = Audio623391_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio623391.this.playlist = playlist;
                    Audio623391.this.playlist.repeatMode = repeatMode;
                    Audio623391.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio623391.this.playlist);
                    refreshList();
                    updateShuffleIcon(shuffleMode());
                    updateRepeatIcon(repeatMode());
                    // The freshly loaded playlist, with these modes applied, is saved straight
                    // back through the manager.
                    savePlaylist();
                    if (replacePending) {
                        audioService.setPlaylist(Audio623391.this.playlist);
                        audioService.playerType = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev731714.app796868.Audio623391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored playlist, so it is built afresh by expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev731714.app796868.Audio623391.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceMatch = false;
                if (audioService != null && audioService.getPlaylist() == null) {
                    serviceMatch = true;
                }
                else if (audioService != null && audioService.getPlaylist().hasSameId(playlist)) {
                    serviceMatch = true;
                }
                boolean replacePending = serviceMatch;

                Playlist.RepeatMode repeatMode = repeatMode();
                Playlist.ShuffleMode shuffleMode = shuffleMode();

                Playlist playlist = Audio623391_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio623391.this.playlist = playlist;
                    Audio623391.this.playlist.repeatMode = repeatMode;
                    Audio623391.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio623391.this.playlist);

                    refreshList();
                    updateShuffleIcon(shuffleMode());
                    updateRepeatIcon(repeatMode());
                    if (replacePending) {
                        audioService.setPlaylist(Audio623391.this.playlist);
                        audioService.playerType = 0;
                    }
                }
                // The progress collapses even when the manager returned no playlist.
                hideRefresh();
            }
            else if ("com.mivorio.dev731714.app796868.Audio623391.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev731714.app796868.Audio623391.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on. The status must be the name of a
                // PlaylistStatus constant, since valueOf throws for any other string.
                String statusString = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null service or null new playlist makes this a no-op; a service without a playlist
        // simply takes the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist pl = audioService.getPlaylist();
            if (pl != null) {
                Playlist.verify();
                // A service playlist equal to the old one is replaced directly. Otherwise it must
                // share the new playlist's id, or the service keeps its own playlist untouched.
                if (!pl.isEqualTo(playlist)) {
                    if (!pl.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The current track carries over: the service playlist's index when it still
                    // points at the playing item, else the playing item found in the new list,
                    // first as the same item and then by URI. Example: the playing item at index 3
                    // that sits at index 5 in the new list gives 5.
                    int index = pl.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(pl.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else index = -1;
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the rows show playing or paused on the right
                // track.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Builds a playlist skeleton, publishes it as the manager's current playlist, and asks the
     * manager to expand the four resource arrays into PLAYLIST_FILE_NAME and save the result. The
     * PLAYLIST_EXPANDED or ERROR broadcast later collapses the progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio623391.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio623391_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio623391/playlist_146";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = shuffleMode();
        expander.repeatMode = repeatMode();
        expander.activityClassName = getClass().getName();
        Playlist pl = expander.build();
        Audio623391_PlaylistManager.setCurrentPlaylist(pl);

        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio623391_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio623391_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio623391_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio623391_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    /**
     * The manager saves whichever playlist is published as current, so this activity's playlist is
     * published first.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev731714.app796868.Audio623391.PlaylistManager.action.SAVE",
                null, this, Audio623391_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio623391_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second starts an expansion.
     * The max age is handed on as MAX_AGE_MILLISECS.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio623391.PlaylistManager.action.LOAD",
                null, this, Audio623391_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Does nothing before the list view exists. Otherwise creates the adapter on first use or
     * swaps its playlist, attaches the cache service, re-syncs cache state, restores the scroll,
     * then consumes any pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,  playlist, R.layout.audio_list_row_audio623391));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        startCacheSync();
        restoreScroll();

        if (playlist != null && audioService != null) {
            // Autoplay starts only if the service is stopped, or is paused on a different
            // playlist. A service already playing or paused on this list is not interrupted, yet
            // the pending request is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean playingSame = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean playingSame = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Needs both the timer and the time view; the view is left visible so stopping in the middle
     * of a blink does not hide the time.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    //endregion

    //region Audio Service Broadcast Receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this playlist, so playback
            // started from another screen does not change these controls.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state name is missing or not a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A track being prepared shows its now-playing text, the pause button and a
                    // zeroed position.
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopping zeroes the position and blanks the title, except that a no_track
                    // title is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTitle("");
                            }
                        }
                        break;
                    // Paused shows the play button and starts the blinking elapsed time.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                }
                // Rows redraw after each state change so the current row reflects it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are shown only while the seek bar reference is held, which is
                // from updatePlaybackUi until onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While the service is stopped any other text is
                // blanked instead, unless the title already reads no_track.
                String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTitle(text);
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitle(errorMessage);
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Matches by playlist id rather than instance, so a reloaded copy of the same playlist
        // still counts.
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    //endregion

    //region Audio Cache Service Broadcast Receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file is checked against the files on disk; any other change redraws
            // the rows' cache state.
            if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
            else if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }
    /**
     * Registered in onStart and unregistered and nulled in onStop, like the other receivers.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        // Cancelling only asks the old task to stop; its loop checks isCancelled, and a cancelled
        // task never redraws.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; the next onPause
        // clears the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    //endregion

    //region Set Ringtone Receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_SET.equals(action)) {
            }
            else if (RINGTONE_ERROR.equals(action)) {
            }
        }
    }
    //endregion

    //region Support Handlers
    private void updatePlayButtons(boolean isPlaying) {
        // The pause button shows only while playing this playlist; otherwise the play button
        // shows, so exactly one of the two is visible.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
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

    /**
     * Applies the mode to this playlist and to the service's, shuffling each when turned on; then
     * redraws the indicator, stores the mode and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String popupMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When both fields hold one shared instance it is shuffled only once.
                if (playlist != null ? ! pl.isSameInstance(playlist) : true) pl.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears and
                // before the next read.
                editor.commit();
            }
        }
        if (popupMessage != null && popupMessage.length() > 0) {
            showToast(popupMessage);
        }
    }

    /**
     * The service is updated first, then this playlist, the indicator and the stored preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String popupMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (popupMessage != null && popupMessage.length() > 0) {
            showToast(popupMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only takes the active tint; every other mode restores
     * the shuffle drawable in the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indShuffle != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indShuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indShuffle.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indShuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable in the active tint, ALL_TRACKS shows the
     * repeat drawable in the active tint, and OFF or any other mode shows it inactive. In
     * ALL_TRACKS the SRC_IN filter set second replaces the primary-color filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indRepeat != null) {
            switch (mode) {
                case OFF: {
                    indRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indRepeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indRepeat.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    indRepeat.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indRepeat.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indRepeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Moves this playlist to the row. If the adapter has an item there and the service is known,
     * the playlist is handed over with autoresume off and the play action is started for that
     * index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
                startService(intent);
                // The title view is dropped so the next setTitle looks it up again.
                titleView = null;
                // If the connection has dropped, the same intent is used to bind again; otherwise
                // the controls are redrawn at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * With the service on this playlist the seek bar is enabled; for a prepared track its maximum
     * becomes the duration, position and total time are shown, and the one-second updater starts
     * while playing. Otherwise everything resets to 0:00 and no_track. The seek listener seeks
     * only for this playlist but always updates the time text while dragged.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached,
                    // none was set, or it reads no_track, so an error message stays visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 means no position yet and shows 0:00; a duration of -1 below does the
                    // same for the total.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int i, boolean fromTouch) {
                                if (fromTouch) {
                                    if (audioService != null) {
                                        if (isPlayingThisPlaylist()) {
                                            audioService.seekTo(i);
                                        }
                                        setCurrentTime(TimeFormatter.format(i));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Resolution order is the stored preference, then this playlist, then the service, then
     * SEQUENTIAL. The preference read supplies SEQUENTIAL when nothing is stored, so the later
     * steps apply only when prefs() returns null. repeatMode below follows the same order with
     * OFF.
     */
    private Playlist.ShuffleMode shuffleMode() {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode repeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * valueOf throws if the stored text is not the name of a ShuffleMode constant.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * valueOf throws if the stored text is not the name of a RepeatMode constant.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, in the activity's
     * preferences together with the playlist's player state and current index.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SCROLL_POSITION, first);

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
     * Scrolls back to the stored row, row 0 when none was stored.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(SCROLL_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * With the menu built, the refresh action view expands now; otherwise the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private boolean canWriteSettings() {
        // Below Android M, writing system settings needs no runtime grant, so it counts as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device returning no telephony service counts as having one; only PHONE_TYPE_NONE rules
        // it out.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean cachedFileExists(String file) {
        // The file name is resolved inside the cache service's directory; a missing service or an
        // empty or null name gives false.
        return cacheService != null && file != null && file.length() > 0
                && new File(cacheService.getCacheDirectory(), file).exists();
    }

    /**
     * One toast is reused with its text replaced, so quick toggles update a single message instead
     * of queueing several.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio623391.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    //endregion

    //region Ringtone Support
    private void setSoundWithPermission(final int type, final int trackIndex) {
        // Records the pending assignment, then requires the storage write permission. With it the
        // sound is assigned at once; without it a rationale dialog or a direct request follows,
        // using the assignment kind as request code so onRequestPermissionsResult can finish the
        // job.
        pendingType = type;
        pendingTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio623391.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // The assignment kind maps to the matching RingtoneManager type; an unknown kind does
            // nothing, and the pending state is cleared either way.
            switch (type) {
                case ACTION_ASSIGN_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ACTION_ASSIGN_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ACTION_ASSIGN_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both OK and Cancel and tells them apart by the button code;
        // dismissing the dialog goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Requires mounted external storage, a playlist, a valid row, a non-live track, and a device
     * with telephony for ringtones; each failure shows its own toast. Then the item, the playlist
     * folder and the sound type go to SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        if (hasExternalStorage()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this,getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra(RINGTONE_MANAGER + ".AUDIO_ITEM", item);
                ringtoneIntent.putExtra(RINGTONE_MANAGER + ".AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra(RINGTONE_MANAGER + ".RINGTONE_TYPE", type);
                startService(ringtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending assignment and, on OK, opens the system screen where write-settings can
     * be granted for this package; onActivityResult resumes the assignment. Cancel, any other
     * button or dismissing clears it.
     */
    private void requestSettingsPermission(int assignType, int index) {
        pendingType = assignType;
        pendingTrack = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                            startActivityForResult(writeSettingsIntent, ACTION_SETTINGS_PERMISSION);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingTrack = -1;
                            break;
                    }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int k = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                k = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                k = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                k = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(k);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is rechecked instead of trusting the result code; when granted, the pending
        // assignment continues into the storage permission step, otherwise it is dropped.
        if (requestCode == ACTION_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    setSoundWithPermission(pendingType, pendingTrack);
                }
            }
            else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code names the sound kind and pendingTrack supplies the row. A denial or
        // empty result assigns nothing, and the pending state is cleared afterwards in every case,
        // including unrelated codes.
        switch (requestCode) {
            case ACTION_ASSIGN_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ACTION_ASSIGN_NOTIFICATION:
                 if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ACTION_ASSIGN_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }
    //endregion

    //region Cache Services
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the task reads the activity's playlist, cache
         * service and audio service from its background thread.
         */
        Audio623391 activity;

        @Override
        protected Object doInBackground(Object... params) {
            // Walks the playlist, stopping early once cancelled, and reconciles each cache entry
            // with the files on disk and, when a service is known, with what is playing. Returns
            // true when any entry changed, so onPostExecute redraws the rows.
            boolean needUpdate = false;
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean checkFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloaderEnabled();
                AudioService playerService = activity.audioService;
                if (playerService != null) {
                    boolean playingThisPlaylist = currentPlaylist.hasSameId(playerService.getPlaylist());
                    // When another playlist is playing, the empty item stands in as current, so no
                    // row here is treated as the playing track.
                    AudioItem current = playingThisPlaylist ? playerService.getCurrentItem() : AudioItem.empty();

                    AudioItem item;
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(current);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A downloaded entry whose file is not confirmed (missing, or checking
                                // disabled by isCacheEnabled) is marked incomplete.
                                if (cacheItem.downloaded) {
                                    if (!(checkFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setCompleted(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // With the downloader on, QUEUED entries for cacheable, non-live
                                // tracks are queued again. PLAYING or STREAMING entries that are
                                // not the service's current track on this playlist become STOPPED.
                                if (autoDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && ! item.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheStatus == CacheItem.CacheState.PLAYING ||
                                        cacheStatus == CacheItem.CacheState.STREAMING) {
                                    if (! playingThisPlaylist || ! isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }
                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused; a stopped player changes nothing.
                            if (playingThisPlaylist && isCurrent) {
                                if (playerService.isPlaying()) {
                                    activity.cacheService.setStatus(uri,
                                            playerService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    needUpdate = true;
                                }
                                else if (playerService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only completion is reconciled with the files on
                    // disk; playback states are left as they are.
                    AudioItem item;
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setCompleted(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setCompleted(uri, true);
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            needUpdate = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return needUpdate;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows redraw only for a task that was not cancelled and reported a change.
            if (! isCancelled() && (Boolean) result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion

    //region Track Info Callbacks
    private class AssetInfoCallback implements TrackInfoListener {
        final private AudioItem item;

        public AssetInfoCallback(final AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfoUpdated(final StreamMetadata info) {
            // Asset and file results are shown as they are, empty or not, and never mark the URI
            // as bad.
            showTrackInfo(item, info);
        }
    }

    private class StreamInfoCallback implements TrackInfoListener {
        final private AudioItem item;

        public StreamInfoCallback(final AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfoUpdated(final StreamMetadata info) {
            // An empty or missing stream result records the URI, so the next request for it shows
            // empty metadata without starting a task.
            if (info == null || info == StreamMetadata.empty()) {
                lastBadHtml = item.uri;
            }
            showTrackInfo(item, info);
        }
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        // Fetch state is cleared at once; the dialog work is posted to the handler so it runs on
        // the main thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_WORKING);

                    String metaData;
                    boolean hasInfo = info != null && info != StreamMetadata.empty();
                    // Stream metadata is shown only for live streams with non-empty info; anything
                    // else shows the item's title, with the stream section empty.
                    if (!hasInfo || !item.trackType.isLiveStream()) {
                        trackInfoTitle = item.title;
                        metaData = "";
                    }
                    else {
                        String eol = System.getProperty("line.separator");
                        String description = info.getSongTitle();
                        // With a song title, the title becomes the item title, two line
                        // separators and the song title. For example "Song" and "Live" give
                        // "Song", a blank line, then "Live".
                        trackInfoTitle = description.length() > 0 ? item.title + eol + eol + description : item.title;
                        // Five lines: online or offline depending on status, current and unique
                        // listeners, peak, maximum, and bitrate.
                        metaData = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = metaData;
                    // A file's tags fill artist, album and year.
                    trackInfoArtist = hasInfo ? info.artist : "";
                    trackInfoAlbum = hasInfo ? info.album : "";
                    trackInfoYear = hasInfo ? info.year : "";
                    // The description always comes from the playlist item, and the scroll starts
                    // at the top for each new result.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String url) {
        // True for a non-null URI that differs from the last one that came back empty; a null URI
        // is never new.
        return url != null && ! url.equals(lastBadHtml);
    }
    //endregion
}
