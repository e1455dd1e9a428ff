/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, seek and track-change requests to a bound AudioService.
 * Audio622024_PlaylistManager loads and expands playlists and reports back through local
 * broadcasts. The receivers copy each result into the playlist field, merge it with the service's
 * playlist and redraw the list. A second bound AudioCacheService keeps download and cache state
 * for each track URI, and a background PlaylistCacheTask checks that state against files on disk
 * and the current playback. Services are bound and receivers registered in onStart, then released
 * in onStop, so most service calls first check for null.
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
 * Serves as click listener for the player buttons and as item-click and context-menu listener for
 * the list rows. refreshPlaylistView passes this activity to the PlaylistAdapter constructor three
 * times, once for each of these roles.
 */
public class Audio622024 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Handles the audio service's local broadcasts. It is registered in onStart and unregistered
     * in onStop. A broadcast is ignored unless the service's playlist has the same id as this
     * screen's playlist, so playback of another screen's list never changes this player bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // isCurrentTrackPlaying is also false while the service is unbound or playlist is
            // null, so broadcasts that arrive before onServiceConnected are dropped.
            if (!isCurrentTrackPlaying())
                return;

            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action))
            {
                // The state arrives as an enum name. Enum.valueOf throws IllegalArgumentException
                // for a name that is not a PlaybackState and NullPointerException when the extra
                // is missing.
                String stateString = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Stopped clears the progress, shows the play button and stops any blink. The
                    // title is blanked unless it already reads no_track, so a stop with nothing
                    // loaded keeps that text instead of leaving the title empty.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Preparing shows the pause button while the track is still loading. It resets
                    // the seek bar and elapsed time to zero for the new track and takes the title
                    // from the service's now-playing text.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // updatePlayerUi reads the duration and position from the service. When the
                    // service reports playing, it also starts the one-second polling in
                    // progressUpdater.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused starts the blinker, so the elapsed time blinks until playback resumes
                        // or stops.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so they match the new state. recyclerView is
                // set in onCreate, so only the adapter is checked for null here.
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action))
            {
                // seekBar is set only by updatePlayerUi or resetProgress, so position broadcasts
                // that arrive before either has run are skipped.
                if (seekBar != null)
                {
                    // The position uses the same units as the seek bar's max, which updatePlayerUi
                    // sets from getDuration. TimeFormatter turns it into the elapsed-time text.
                    int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");

                // A missing or empty text falls back to no_track. A non-empty text is still
                // replaced by an empty one while the service is stopped and the title shows
                // something other than no_track, the same blanking the Stopped case does.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title only when the extra is present. A null extra
                // leaves the current title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's result and error broadcasts and removed in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the playlist manager's results. The playlist is not carried in the intent; a loaded
     * or expanded broadcast reads it from the static getLoadedPlaylist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app796868.Audio622024.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced. The service counts as holding this
                // screen's list when it has no list or when its list shares the old playlist's id.
                boolean newPlaylistIsServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist)));

                // The modes are read before the swap. getRepeatMode and getShuffleMode prefer the
                // stored preferences, so the loaded list takes the user's saved modes rather than
                // those it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null loaded playlist leaves the screen, the service and the saved file
                // untouched.
                Playlist loadedPlaylist = Audio622024_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs after playlist is reassigned, so inside mergeWithServicePlaylist the
                    // isEqualTo test compares against the new list as well.
                    mergeWithServicePlaylist(playlist);
                    // Rebinds the adapter to the new list, restarts the cache sync and may start
                    // pending autoplay.
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded list back through the manager. savePlaylist also puts it
                    // in the manager's static loaded-playlist slot.
                    savePlaylist();
                    if (newPlaylistIsServicePlaylist)
                    {
                        // Hands the new list to the service only when the service had none or held
                        // the old one. playerType is reset to 0 with every hand-over in this
                        // class.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Runs after the hand-over, so isCurrentTrackPlaying compares the service list
                    // with the new playlist's id.
                    updatePlayerUi();

                    // A list that the service holds in the paused state gets the blinking elapsed
                    // time here. Otherwise the blink would start only with the next Paused
                    // broadcast.
                    if (audioService != null && isCurrentTrackPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved list could be loaded, expandPlaylist rebuilds it from resources.
                // The refresh progress it shows stays until PLAYLIST_EXPANDED or an
                // ERROR_EXPANDING status hides it.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio622024.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED with three differences. The list is not saved
                // here, since expandPlaylist asks the manager to save after expanding. The player
                // bar is not refreshed. The refresh progress is hidden even when no list arrived.
                boolean newPlaylistIsServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio622024_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (newPlaylistIsServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev731714.app796868.Audio622024.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if ("com.mivorio.dev731714.app796868.Audio622024.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status is an enum name. Only ERROR_EXPANDING is acted on, by hiding the
                // refresh progress that expandPlaylist showed; every other status leaves the
                // screen as it is.
                String status = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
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

    /**
     * Registered in onStart for the cache service's status-change, downloaded, deleted and loaded
     * broadcasts, and removed in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A loaded cache file's records are checked against the files on disk; any other
            // change redraws the rows' cache state.
            if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction()))
                startCacheSync();
            else if (recyclerView != null && recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Starts a new PlaylistCacheTask; one still running is cancelled first.
     */
    private void startCacheSync()
    {
        // cancel(true) interrupts the worker thread. doInBackground also checks isCancelled in
        // each loop turn, and the old task's onPostExecute guard skips the redraw once it has been
        // cancelled.
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new PlaylistCacheTask();
        // The task reads all activity state through owner, so owner must be set before execute.
        cacheTask.owner = this;
        cacheTask.execute();
    }

    private static String getEventKey()
    {
        // Gives the lower-cased key "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shared by all instances of this screen. isParentReachable asks it whether the "material"
     * parent is reachable from this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean logEnabled = true;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the parent activities, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True when Playlist.isExpandable says the track resources must be expanded by the manager. It
     * is set in onCreate or restored from saved state, and it gates reloading in onRestart and
     * saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * These four flags decide whether the context menu offers each sound or share entry.
     * onContextItemSelected checks them again before acting on an entry.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Read in onCreateOptionsMenu: when true the share item is kept and always shown on the
     * toolbar, otherwise it is removed from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Content view of the track-info dialog. onCreateDialog inflates it, onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text. It is saved across recreation and reapplied after
     * layout in onPrepareDialog, and showTrackInfo resets it to 0 for newly fetched info.
     */
    int trackInfoScrollY;

    /**
     * True only on a fresh start that was not opened from a notification. It is cleared once
     * refreshPlaylistView or onServiceConnected has handled autoplay.
     */
    private boolean startupAutoPlay;

    /**
     * Texts of the track-info dialog. fillTrackInfo sets them, and they are kept in the saved
     * state so the dialog can be refilled after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The last text passed to setTrackTitle, kept even while titleView cannot be found. Code here
     * compares it with the no_track string to tell whether a real title is showing.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set whenever bindService is called for the player and cleared in onStop. This stops onStart
     * from binding a second time before onServiceConnected sets serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Flipped by the blinker's runnable on each tick to switch the elapsed time between shown and
     * hidden.
     */
    private boolean timeBlinkOn = false;
    /**
     * The running track-info lookup. It is kept so that cancelling the progress dialog and
     * onDestroy can cancel it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose lookup returned no metadata. onPrepareDialog skips a new
     * network lookup for that same URI, and the value is kept in the saved state.
     */
    volatile String lastCheckedHtml;

    /**
     * Set in onServiceConnected and cleared in onStop or onServiceDisconnected. playTrack binds
     * again when it is false.
     */
    private boolean serviceBound = false;

    /**
     * A Handler created without a Looper uses the thread that builds the activity, so posted
     * runnables run on the main thread. showTrackInfo and the dialog removals rely on this.
     */
    private final Handler handler = new Handler();

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder passes the service through serviceReference; this cast assumes the cache
            // service returned a ServiceBinder.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The two calls run in this order: first the shared cache file is selected, then this
            // screen's own cache file is loaded and merged.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio622024_cache.dat");

            // the rows show the tracks' cache state
            if (recyclerView != null && recyclerView.getAdapter() != null)
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
            // Runs a sync as soon as cacheService is known, because before this the task's loops
            // could not run.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // cacheBound stays true here, so onStop still unbinds the connection.
            cacheService = null;
            cacheMonitor = null;
        }
    };

    /**
     * Result of bindService in onStart. It is cleared only after unbinding in onStop, which keeps
     * onStart from binding twice.
     */
    private boolean cacheBound;
    private PlaylistLoadTask cacheMonitor;
    /**
     * The only reconciliation task that should be running. startCacheSync replaces it and onStop
     * cancels it.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * BlinkTimer runs this runnable between start() and stop(), so the elapsed time flashes while
     * playback is paused. stopBlinking and onDestroy stop it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // currentTimeView is looked up only by setCurrentTime, so a blink tick does nothing
            // until a time has been shown.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * A row tap plays that index. A negative index, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
            return;

        playTrack(index);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each item's id is the row index and its group id
     * names the action; onContextItemSelected reads both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        Playlist playlist = this.playlist;
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the row has an item. The other entries
                    // depend only on the allow flags, and the ringtone entry also needs
                    // hasTelephony.
                    menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                if (ringtoneAllowed && hasTelephony())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

                if (notificationAllowed)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

                if (alarmAllowed)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

                if (shareAllowed)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids that onContextItemSelected handles besides the literal groups 1 to 4. Groups 1 to
     * 3 are ringtone, notification and alarm and equal the BUTTON_REQUEST_SET_* codes; group 4 is
     * share.
     */
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_QUEUE = 12;
    private static final int GROUP_CANCEL = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_JUMP_TO_START = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_CLEAR_START_POSITION = 18;
    private static final int GROUP_DELETE = 19;


    /**
     * Ids for the showDialog API. The getting-info dialog starts the lookup in onPrepareDialog,
     * and showTrackInfo then replaces it with the track-info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The track whose info is being fetched. It is kept in the saved state, and when it is
     * restored onCreate treats the info dialog as showing.
     */
    AudioItem pendingItem;
    /**
     * Track index from the starting intent's AutoPlayTrack extra, or -1 for none. It is reset to
     * -1 once autoplay has been tried.
     */
    private int autoPlayTrack = -1;
    private boolean configRetained;
    /**
     * Refresh menu item whose action view shows expansion progress. It is null before the menu is
     * created or when the menu has no refresh entry; in that case the request waits in
     * progressPending.
     */
    private MenuItem refreshItem;
    boolean showingTrackInfo;

    private boolean canWriteSettings()
    {
        boolean haveWriteSettingsPermission = true;

        // Below Android 6.0 the write-settings permission is granted at install, so the result
        // stays true. From 6.0 on, Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            haveWriteSettingsPermission = Settings.System.canWrite(this);

        return haveWriteSettingsPermission;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device that returns no TelephonyManager is still treated as having a phone. Only
        // PHONE_TYPE_NONE counts as no telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio622024_activity_title);
    }

    private boolean isCurrentTrackPlaying()
    {
        // Tells whether the service holds a playlist with this screen's id. That playlist may be
        // playing, paused or stopped.
        return (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()));
    }

    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // Asks the playlist manager service to load the saved JSON file, passing the age limit in
        // the MAX_AGE extra. Callers pass 0 or DAY_IN_MILLIS, and PlaylistManagerReceiver handles
        // the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reply.
        Intent intent = new Intent(
            "com.mivorio.dev731714.app796868.Audio622024.PlaylistManager.action.LOAD",
            null,
            this,
            Audio622024_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622024_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Worked example: title "Song", album "Album", year "1999" and no artist give "Song (Album,
     * 1999)"; with isRemote() the URL follows after a space. With no title the URL alone is used,
     * and a null item formats an empty string. A non-empty result is wrapped in the listening_to
     * text, and an empty one is returned as "".
     */
    private String describeTrack(AudioItem item)
    {
        // An empty result at the end makes the method return "" rather than a bare listening_to
        // text.
        String text = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                text = item.title;
                if (haveAlbum || haveArtist || haveYear)
                {
                    text += " (";
                    if (haveAlbum)
                    {
                        text += album;
                        if (haveArtist)
                            text += ", " + artist;
                        if (haveYear)
                            text += ", " + year;
                    } else if (haveArtist)
                    {
                        text += artist;
                        if (haveYear)
                            text += ", " + year;
                    } else if (haveYear)
                        text += year;

                    text += ")";
                }
                // The URL is added only for remote items. For example, a remote "Song" with no
                // album, artist or year gives "Song" followed by a space and the URI.
                if (item.isRemote())
                    text = ((text.length() > 0) ? text + " " : text) + item.uri;
            } else
            if (item.uri != null && item.uri.length() > 0)
                text = item.uri;
        }

        // listening_to is a format string that takes one argument, the text built above.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row index that onCreateContextMenu stored. -1 means no row, and such
        // items go to the superclass.
        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                // Stores the item and opens the progress dialog. The lookup itself starts in
                // onPrepareDialog, which reads pendingItem.
                case GROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem trackInfoItem = playlist.getItem(index);
                        if (trackInfoItem != null)
                        {
                            pendingItem = trackInfoItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case GROUP_CANCEL:
                    {
                        // Cancelling needs the bound cache service; without it this entry does
                        // nothing.
                        if (playlist != null && cacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                                cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case GROUP_QUEUE:
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);

                            // Live streams and uncacheable items are never queued. Without a bound
                            // cache service, a DOWNLOAD intent with AUTOPLAY false starts the
                            // service to do the work; with one, the bound service queues the URI
                            // directly.
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                            {
                                Intent intent;

                                if (cacheService == null)
                                {
                                    intent = new Intent(
                                        "com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else
                                    cacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case GROUP_DOWNLOAD:
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            // Downloads the track along with a PendingIntent that starts
                            // AudioService's PLAY action for this row. The play intent carries a
                            // second PendingIntent that loads the playlist file again through the
                            // manager.
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                            {
                                // Each PendingIntent gets a new request code. Intents that differ
                                // only in extras would otherwise match an earlier PendingIntent,
                                // and with flags 0 that one keeps its old extras and row index.
                                int requestCode = RequestCodes.next();
                                Playlist playlist = this.playlist;
                                String trackName = audioItem.title;
                                Intent playIntent = new Intent(
                                    "com.mivorio.dev731714.app796868.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                                );
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                                if (playlist != null)
                                    playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", playlist.id);
                                playIntent.putExtra(
                                    "com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio622024_PlaylistManager.getActionPrefix()
                                );
                                if (trackName != null && !trackName.isEmpty())
                                    playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", trackName);

                                Intent loadPlaylist = Audio622024_PlaylistManager.createLoadIntent
                                (
                                    this,
                                    "Audio622024_playlist.json"
                                );

                                PendingIntent playlistIntent = PendingIntent.getService
                                (
                                    this,
                                    RequestCodes.next(),
                                    loadPlaylist,
                                    0
                                );

                                playIntent.putExtra
                                (
                                    "com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                    playlistIntent
                                );

                                PendingIntent pendingIntent = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    playIntent,
                                    0);

                                // A null PendingIntent starts no download and shows the
                                // unable_to_start_audio_service toast instead.
                                if (pendingIntent != null)
                                {
                                    // When bound, the cache service's download method gets the
                                    // URI, two flags and the PendingIntent. Otherwise a DOWNLOAD
                                    // intent with AUTOPLAY true and the PendingIntent starts the
                                    // service.
                                    if (cacheService != null)
                                        cacheService.download(audioItem.uri, false, true, pendingIntent);
                                    else
                                    {
                                        Intent intent = new Intent(
                                            "com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                        );
                                        intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                        intent.putExtra(
                                            "com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                        startService(intent);
                                    }

                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                } else
                                {
                                    Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                    ).show();
                                }
                            }
                        }
                    }
                    break;

                case GROUP_DELETE:
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            // Deletes the cached file for the row's URI, directly through the
                            // bound service or with a DELETE intent when it is not bound.
                            if (audioItem != null)
                            {
                                if (cacheService == null)
                                {
                                    Intent intent = new Intent(
                                        "com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                } else
                                    cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                case GROUP_CLEAR_START_POSITION:
                    {
                        // Resets the saved playback position to 0. If the row is the service's
                        // current track, the service also seeks to 0 and stops auto-resuming.
                        // Otherwise only the stored position in the cache service is cleared,
                        // which needs that service bound.
                        if (audioService != null && playlist != null)
                        {
                            boolean removeSavedPosition = false;

                            if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index))
                            {
                                audioService.playerType = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null)
                                    cacheService.setPlaybackPosition(
                                        playlist.getUri(index),
                                        0);
                                removeSavedPosition = true;
                            } else
                            if (cacheService != null)
                            {
                                cacheService.setPlaybackPosition(
                                    playlist.getUri(index),
                                    0);
                                removeSavedPosition = true;
                            }

                            // Rows are redrawn only when a position was actually cleared.
                            if (removeSavedPosition)
                            {
                                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case GROUP_PLAY:
                case GROUP_JUMP_TO_START:
                    // Play and jump-to-start both go through playTrack, which sends a fresh PLAY
                    // intent for the row.
                    playTrack(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_PAUSE:
                    // Pause and stop act only on the row that is current in a service playlist
                    // with this screen's id. Auto-resume is switched off before the action intent
                    // is sent.
                    if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index))
                    {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;

                case GROUP_STOP:
                    if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index))
                    {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;

                case 1:
                    // The group id doubles as the request code, which setSoundWithPermission maps
                    // to a RingtoneManager type. Without write-settings permission the user is
                    // first asked to grant it on the system settings screen.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            setSoundWithPermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            setSoundWithPermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            setSoundWithPermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;

                case 4:
                    if (shareAllowed)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null)
                            {
                                // Shares the row's description as plain text. If describeTrack
                                // returns an empty string, the text falls back to the station name
                                // at shareTrackIndex.
                                String text = describeTrack(shareItem);
                                if (text.length() == 0)
                                    text = getString(
                                        R.string.listening_to,
                                        StationNames.getName(this, shareTrackIndex));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group returns true, even when its checks meant nothing was done.
            return true;
        } else
            return super.onContextItemSelected(item);
    }

    private void expandPlaylist()
    {
        // Rebuilds the playlist from the track resource arrays. A playlist built from the template
        // with the current shuffle and repeat modes is placed in the manager's loaded-playlist
        // slot first. Then the manager starts with the resource ids and is told to save the
        // result, and refresh progress shows until the receiver hides it.
        Intent intent = new Intent(
                "com.mivorio.dev731714.app796868.Audio622024.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio622024_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio622024/playlist_59";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        // Set before startService, so the slot already holds this list when the manager service
        // handles the EXPAND intent.
        Audio622024_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622024_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622024_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622024_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622024_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622024_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Background pass over the playlist. It brings the cache service's records for each URI in
     * line with the files on disk and, when the audio service is bound, with its playback state.
     * It returns Boolean true when any record changed, so onPostExecute redraws the list.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object>
    {
        Audio622024 owner;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // The playlist and audio service references are copied once. The loops work on these
            // copies even if the activity replaces its fields while the task runs.
            Playlist playlist = owner.playlist;
            AudioService audioService = owner.audioService;
            boolean changed = false;

            if (playlist != null && owner.cacheService != null)
            {
                // The cache settings are read once for each pass. With caching disabled, every
                // downloaded record counts as missing its file.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloaderEnabled();
                if (audioService != null)
                {
                    boolean playlistIsService = playlist.hasSameId(audioService.getPlaylist());
                    // When the service holds another list, the current item is AudioItem.empty(),
                    // and playlistIsService being false keeps the play-state branch below from
                    // running.
                    AudioItem currentAudioItem = playlistIsService ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            boolean currentItemMatches = audioItem.isSameTrack(currentAudioItem);

                            if (owner.cacheService.containsItem(url))
                            {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);

                                // Downloaded entries stay completed only while caching is enabled and
                                // their file exists; otherwise they are marked not completed.
                                // Other DOWNLOADED entries pass the same test and are either
                                // marked completed or reset to NONE.
                                if (cacheItem.downloaded)
                                {
                                    if (!(keepCached && owner.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        owner.cacheService.setCompleted(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepCached && owner.isCachedFileAvailable(cacheItem.fileName))
                                        owner.cacheService.setCompleted(url, true);
                                    else
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a QUEUED record is queued with the
                                // service again. Otherwise a PLAYING or STREAMING record is marked
                                // STOPPED unless it is the service's current track of this list.
                                // For example, a STREAMING record left from an earlier session
                                // becomes STOPPED while the service plays a different row.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                                        owner.cacheService.queueDownload(audioItem.uri);
                                } else
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playlistIsService || !currentItemMatches))
                                {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track of this list is then marked STREAMING,
                            // PLAYING or PAUSED from the live service state. When it is none of
                            // these, continue skips setting the changed flag.
                            if (playlistIsService && currentItemMatches)
                            {
                                if (audioService.isPlaying())
                                    owner.cacheService.setStatus(url, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                else
                                if (audioService.isPaused())
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                else
                                    continue;

                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a bound audio service, only the downloaded and DOWNLOADED reconciliation
                    // runs and play states are left untouched.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String trackUrl = audioItem.uri;
                            if (owner.cacheService.containsItem(trackUrl))
                            {
                                CacheItem item = owner.cacheService.getCacheItem(trackUrl);
                                if (item.downloaded)
                                {
                                    // A downloaded record whose file still exists is left alone,
                                    // and continue skips setting the changed flag.
                                    if (keepCached && owner.isCachedFileAvailable(item.fileName))
                                        continue;

                                    owner.cacheService.setCompleted(trackUrl, false);
                                } else
                                {
                                    // Records that are neither downloaded nor DOWNLOADED are not
                                    // touched in this branch.
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (keepCached && owner.isCachedFileAvailable(item.fileName))
                                        owner.cacheService.setCompleted(trackUrl, true);
                                    else
                                        owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The result is the Boolean from doInBackground. A cancelled task or a pass with no
            // changes skips the redraw.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && owner.recyclerView != null)
            {
                RecyclerView.Adapter<?> adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private boolean isCachedFileAvailable(String fileName)
    {
        // A file counts as available only when the cache service is bound, the name is not empty
        // and the file exists in the cache directory.
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    // Carries the current track and player state over to a newly loaded playlist
    // and hands it to the audio service.
    private void mergeWithServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.verify();
                // Both callers assign playlist to the new list before calling, so this isEqualTo test
                // compares the service list with newPlaylist itself. A different instance is
                // accepted only if it matches newPlaylist; otherwise the service keeps its own
                // list and nothing below runs.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A service list with a different id keeps the service as it is. The early
                    // return skips the hand-over at the end of the method.
                    if (!servicePlaylist.hasSameId(newPlaylist))
                        return;

                    // If the service list's current index still holds the service's current item,
                    // that index is carried over. Otherwise the item is looked up in the new list,
                    // first as an item and then by URI. For example, a current track that was at
                    // index 4 and now sits at index 2 of the new list makes index 2 current there.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            index = -1;
                    }

                    // An index outside the new list, including -1, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list records the service's playback state; saveListPosition later stores
                // it under playerState.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached when the service holds no playlist, the same one, or a matching one. The
            // service is then given newPlaylist and playerType is reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private void refreshPlaylistView()
    {
        // Binds playlist to the RecyclerView, creating the adapter on first use. It then restarts
        // the cache sync, restores the saved scroll position and handles pending autoplay.
        if (recyclerView == null)
            return;

        boolean handled = false;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio622024);

            recyclerView.setAdapter(adapter);
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        startCacheSync();

        // The scroll position comes from getPreferences under listIndex, written in onPause and
        // before a manual refresh.
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // A requested track takes priority over startup autoplay. Playback starts only if the
            // service is stopped or is paused on another playlist, and autoPlayTrack is
            // cleared either way.
            if (autoPlayTrack >= 0)
            {
                boolean playlistIsPlaying = playlist.hasSameId(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                handled = true;
            } else
            if (startupAutoPlay)
            {
                boolean playlistIsPlaying = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
                    playTrack(0);
                handled = true;
            }
        }

        // startupAutoPlay is cleared only when one of the branches above ran, which needs both
        // playlist and audioService. Otherwise onServiceConnected tries autoplay again.
        if (handled)
            startupAutoPlay = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to the screen an expandable list is refreshed from the manager's stored
        // status. EXPANDED expands again, SAVED loads the file with a one-day age limit, and any
        // other status leaves the list as it is. AdManager is reset first.
        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio622024_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Sets up the ads in contentAdLayout again after the superclass' delayed load; onCreate
        // makes the same call at start.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, layout);
    }

    /**
     * Request codes for the three sound types. They equal context-menu groups 1 to 3 and serve
     * both as runtime permission request codes and as values of pendingRequestCode.
     */
    private static final int BUTTON_REQUEST_SET_RINGTONE = 1;
    private static final int BUTTON_REQUEST_SET_NOTIFICATION = 2;
    private static final int BUTTON_REQUEST_SET_ALARM = 3;

    /**
     * The sound request and row waiting on a permission, with -1 meaning none. They are set before
     * any prompt and cleared after a refusal, a cancel or completion.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private void setRingtone(final int trackIndex, final int type)
    {
        // Checks storage, then the playlist, the row and the track type, and shows a toast for the
        // first check that fails. Otherwise it starts SetRingtoneService with the item, the
        // playlist's folder and the RingtoneManager type.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null)
                {
                    if (audioItem.trackType.isLiveStream())
                    {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)),
                            Toast.LENGTH_LONG
                        ).show();
                    } else
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                        ).show();
                    } else
                    {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtone.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtone.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtone);
                    }
                } else
                {
                    Toast.makeText
                    (
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else
            {
                Toast.makeText
                (
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else
        {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Coming back from the write-settings screen retries the pending sound if the permission
        // is now granted. Otherwise the pending request is dropped. A grant with no pending
        // request does nothing.
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                } else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        // The superclass gets every result, including the write-settings one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        // Stores the pending request, then asks for confirmation before opening the system
        // write-settings page for this package; the result comes back through onActivityResult.
        // Any answer other than OK, or cancelling the dialog, clears the pending request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String title = getString(R.string.write_settings_permission_request);

        showConfirmDialog(
            title,
                new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings page open on this app's own
                            // toggle.
                            intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
                new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * A single Toast that showToast reuses, so quick shuffle and repeat changes update one toast
     * instead of queueing several.
     */
    private Toast toast = null;

    private void showToast(String message)
    {
        // A null or empty message shows nothing.
        if (message == null || message.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Request code for the write-settings activity, kept apart from the sound request codes 1 to
     * 3.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private String getSoundTypeName(int type)
    {
        int stringResourceId;

        // Maps a RingtoneManager type to its display name for toasts. Any other type throws
        // IllegalArgumentException, so callers pass only the three sound types.
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringResourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringResourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(stringResourceId);
    }

    private boolean isNewHtml(String newHtml)
    {
        // True for a non-null URI other than the last stream found without metadata; null is never
        // new.
        return newHtml != null && !newHtml.equals(lastCheckedHtml);
    }

    private int displayRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the player controls and the list, and restores dialog and status state. It then
        // either starts a playlist load, builds the list directly from resources, or waits for the
        // broadcast of a manager that is already busy.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622024_activity_title);

        // The controls come from a ViewStub. setInflatedId(NO_ID) keeps the inflated layout's own
        // id, and the stub is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // recyclerView is taken to be present from here on.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The local copy also becomes true when a lookup was in progress; the field keeps only the
        // saved flag.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastCheckedHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showingTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle puts the last status back in the title view before any service
            // broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null)
        {
            // AutoPlayTrack counts only on a fresh start. After recreation it stays -1, so the
            // track is not restarted.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Opening from a notification, or recreating the activity, turns off startup autoplay of
        // track 0.
        startupAutoPlay = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, its result broadcast will still
        // arrive, so no new request is made.
        if (!Audio622024_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable list is loaded from the saved file and enables the refresh item. Any
            // other list is built at once from the resource arrays and shown straight away.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio622024_track_types, R.array.Audio622024_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // The age limit is 0 when track info was showing or being fetched, and one day
                // otherwise.
                long maxAge = (this.showingTrackInfo || showingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.templateName = "Audio622024/playlist_59";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio622024_track_files,
                        R.array.Audio622024_track_titles,
                        R.array.Audio622024_track_descriptions,
                        R.array.Audio622024_track_types);
                resourceExpander.source = Playlist.Source.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else
        {
            // After recreation, playlistExpandable and refreshNeeded came from the saved state; on
            // a fresh start they are computed here.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio622024_track_types, R.array.Audio622024_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Shows the refresh spinner again for an expansion that is still running.
            if (Audio622024_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, layout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 means no swatch yet, so the colours come from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is keeping the instance; onPause resets the flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running info lookup, drops the service reference and stops the blinker.
        // Unbinding already happened in onStop.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        // Play hands this screen's list to the service and starts its current index, or index 0
        // when there is no playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev)
        {
            // When the service holds this list, previous and next are sent to the service.
            // Otherwise only the local current index moves and the rows are redrawn, without
            // starting playback.
            if (isCurrentTrackPlaying())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next)
        {
            if (isCurrentTrackPlaying())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceTrigger.MANUAL);
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle)
        {
            // Switches between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL goes to
            // SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            switch (getRepeatMode())
            {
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

    private ImageButton playButton;
    private ImageButton pauseButton;

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only when playing is requested and the service holds this list; in every
        // other case play is shown. Each button is looked up once and then kept.
        boolean servicePlaying = playing && isCurrentTrackPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(servicePlaying ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(servicePlaying ? View.VISIBLE : View.GONE);
    }

    private static boolean isExternalStorageMounted()
    {
        // Read-only media reports a state other than MEDIA_MOUNTED, so it counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void playTrack(int index)
    {
        // Makes index current in the local list. Then, if the adapter has an item at that index
        // and the service is bound, it hands the list to the service and sends a PLAY intent for
        // the index. With no service bound nothing plays.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null)
            trackItem = (AudioItem) adapter.getItem(index);

        if (trackItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);

            startService(intent);

            // titleView is dropped so the next setTrackTitle looks it up again.
            titleView = null;

            // If the player is not bound, the PLAY intent is also used to bind; if it is, the
            // player bar refreshes at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                updatePlayerUi();
        }
    }

    @Override
    public void onPause()
    {
        // Saves the list's scroll position and the current track each time the screen goes to the
        // background.
        super.onPause();
        saveListPosition();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs each time a dialog is shown. For the track-info dialog it fills each section from
        // the track fields and hides a section's heading, divider and text when its value is
        // empty. For the progress dialog it starts the lookup for pendingItem.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));

                    View trackArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (trackArtistHeading != null)
                            trackArtistHeading.setVisibility(View.VISIBLE);
                        if (trackArtistLine != null)
                            trackArtistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (trackArtistHeading != null)
                            trackArtistHeading.setVisibility(View.GONE);
                        if (trackArtistLine != null)
                            trackArtistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View trackAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (trackAlbumHeading != null)
                            trackAlbumHeading.setVisibility(View.VISIBLE);
                        if (trackAlbumLine != null)
                            trackAlbumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (trackAlbumHeading != null)
                            trackAlbumHeading.setVisibility(View.GONE);
                        if (trackAlbumLine != null)
                            trackAlbumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }


                    View trackYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View trackYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (trackYearHeading != null)
                            trackYearHeading.setVisibility(View.VISIBLE);
                        if (trackYearLine != null)
                            trackYearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (trackYearHeading != null)
                            trackYearHeading.setVisibility(View.GONE);
                        if (trackYearLine != null)
                            trackYearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }


                    View trackShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (trackShoutcastHeading != null)
                            trackShoutcastHeading.setVisibility(View.VISIBLE);
                        if (trackShoutcastLine != null)
                            trackShoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (trackShoutcastHeading != null)
                            trackShoutcastHeading.setVisibility(View.GONE);
                        if (trackShoutcastLine != null)
                            trackShoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }


                    View trackDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View trackDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (trackDescriptionHeading != null)
                            trackDescriptionHeading.setVisibility(View.VISIBLE);
                        if (trackDescriptionLine != null)
                            trackDescriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {

                                // Posted so the scroll runs after the text has been laid out with
                                // its new content.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        if (trackDescriptionHeading != null)
                            trackDescriptionHeading.setVisibility(View.GONE);
                        if (trackDescriptionLine != null)
                            trackDescriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem info = pendingItem;
                if (info != null)
                {
                    // Live streams use ShoutcastInfoTask, but only for a URI other than the last
                    // one found without metadata. For that URI the empty result is shown at once,
                    // without a network lookup.
                    if (info.trackType.isLiveStream())
                    {
                        String url = info.uri;
                        if (isNewHtml(url))
                        {
                            pendingItem = info;
                            TrackInfoListener listener =
                                    new TrackInfoListener()
                            {
                                @Override
                                public void onTrackInfoUpdated(StreamMetadata trackInfo)
                                {
                                    showTrackInfo(info, trackInfo);
                                }
                            };

                            ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(listener);
                            infoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(url);
                        } else
                        {
                            showTrackInfo(info, StreamMetadata.empty());
                        }
                    } else
                    {
                        pendingItem = info;
                        TrackInfoListener listener =
                            new TrackInfoListener()
                            {
                                @Override
                                public void onTrackInfoUpdated(StreamMetadata trackInfo)
                                {
                                    showTrackInfo(info, trackInfo);
                                }
                            };

                        // Asset tracks are read through an AssetFileDescriptor with the playlist
                        // folder put in front of the URI. For example, folder "music" and uri
                        // "a.mp3" open "music/a.mp3". Other tracks use StreamInfoTask on the URI.
                        if (info.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            try
                            {
                                String url = info.uri;
                                String folee = playlist != null ? playlist.folder : null;
                                if (folee != null && !"".equals(folee))
                                    url = folee + "/" + url;
                                assetInfoTask.execute(getAssets().openFd(url));
                            } catch (IOException e)
                            {
                                // If the asset cannot be opened, the lookup is dropped. The
                                // progress dialog is removed from a posted runnable, so the
                                // removal happens after onPrepareDialog returns.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else
                        {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(info.uri);
                        }
                    }
                } else
                {
                    // With no pending item there is nothing to look up, so the progress dialog
                    // removes itself on the next pass of the main loop.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Each dialog is created once. showDialog reuses it until removeDialog is called, and
        // onPrepareDialog refreshes its content every time it is shown.
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK or cancel clears showingTrackInfo, so the dialog is not
                                // brought back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface di)
                            {
                                // Cancelling the progress dialog cancels the running lookup.
                                // removeDialog discards the dialog so it is created again next
                                // time.
                                if (infoTask != null)
                                {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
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

    void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo)
    {
        // The dialog work is posted to handler's main-thread queue. It replaces the progress
        // dialog with the info dialog and remembers a live stream with no metadata in
        // lastCheckedHtml.
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Comparing by identity with StreamMetadata.empty() marks results that carry
                    // no metadata.
                    if (item.trackType.isLiveStream() && (trackInfo == null || trackInfo == StreamMetadata.empty()))
                    {
                        lastCheckedHtml = item.uri;
                    }
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, StreamMetadata trackInfo)
    {
        String shoutcastText;

        // Worked example: title "Radio" and stream title "Song" give "Radio", two line separators,
        // then "Song". A status of 0 reads as offline. A file's info gives its tags instead.
        boolean hasInfo = trackInfo != null && trackInfo != StreamMetadata.empty();
        if (hasInfo && item.trackType.isLiveStream())
        {
            // Worked case: the stream title and the song title are joined by two line separators,
            // while the listener counts and bitrate come from their own format strings.
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
                    : item.title;
            shoutcastText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else
        {
            trackTitle = item.title;
            shoutcastText = "";
        }

        trackShoutcast = shoutcastText;
        // Without info, artist, album and year are cleared, so the dialog hides those rows.
        trackArtist = hasInfo ? trackInfo.artist : "";
        trackAlbum = hasInfo ? trackInfo.album : "";
        trackYear = hasInfo ? trackInfo.year : "";
        // The description always comes from the playlist item, never from the metadata.
        trackDescription = item.description;
    }

    private void restoreListPosition()
    {
        // Scrolls to the row saved by saveListPosition, or to 0 if none was saved. getPreferences
        // returns a file private to this activity class.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    private void saveListPosition()
    {
        // Stores the first fully visible row, or 0 when no row is fully visible, plus the
        // playlist's player state and current index. commit writes synchronously.
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looked up lazily and dropped in onStop together with titleView, so the views are found again
     * after the next start.
     */
    private SeekBar seekBar;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so the text can be saved and
        // restored later.
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTime(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTime(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void updatePlayerUi()
    {
        // Makes the whole player bar match the service. When the service is unbound or holds
        // another list, everything goes back to the no-track state. Otherwise it sets the seek
        // range and times, keeps a real title, starts polling while playing and installs the seek
        // listener.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isCurrentTrackPlaying())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                seekBar.setEnabled(true);

                // Before the service is prepared, duration and position are not read and the bar
                // stays at 0.
                if (audioService.isPrepared())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is replaced only when none is shown yet or it still reads
                    // no_track, so a title set by a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    String formattedPosition = "0:00";

                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no known position or duration, and the matching
                    // text stays 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        formattedPosition = TimeFormatter.format(position);
                    } else
                        seekBar.setProgress(0);
                    setCurrentTime(formattedPosition);

                    String formattedDuration = "0:00";
                    duration = audioService.getDuration();
                    if (duration != -1)
                        formattedDuration = TimeFormatter.format(duration);
                    setTotalTime(formattedDuration);

                    // While playing, each call queues a progressUpdater run one second later; the
                    // runnable keeps rescheduling itself only while the service plays.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);

                // A new listener is set on every call. Only user drags seek, and only while the
                // service holds this list, but the elapsed-time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener
                    (
                            new SeekBar.OnSeekBarChangeListener()
                            {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                                {
                                    if (fromUser && audioService != null)
                                    {
                                        if (isCurrentTrackPlaying())
                                            audioService.seekTo(progress);
                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar)
                                {
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar)
                                {
                                }
                            }
                    );

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }


    private void applyToolbarTheme(int swatchColor)
    {
        // Colours the player controls. A swatchColor of -1 takes the primary colour from the
        // toolbar theme's control colour, and any other value is used directly. The shuffle and
        // repeat indicators use a secondary colour that getInactiveColor derives from the primary.
        if (swatchColor == -1)
        {
            int resId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            // A theme attribute that resolves to 0 leaves primaryColor at its earlier value.
            if (resId != 0)
            {
                primaryColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, resId));
            }
        } else
            primaryColor = swatchColor;

        secondaryColor = primaryColor;
        int resId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            secondaryColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, resId), primaryColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A swatch colour other than -1 becomes the controls' background. The text colour then
        // drives applyToolbarTheme, where -1 falls back to the theme.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(textColor);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int color;

            // SEQUENTIAL and unknown modes get the shuffle icon in the secondary colour. SHUFFLE
            // keeps its current drawable and only changes its tint to the primary colour.
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Applies the mode to this screen's list and to the service's list, shuffling each list
        // once when switching to SHUFFLE. It then saves the mode name in the preferences that
        // getShuffleMode reads first.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled separately only when isSameInstance reports false
            // for this screen's list, which was just shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameInstance(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int color;

            // ONE_TRACK uses the repeat-one icon. OFF is tinted with the secondary colour and the
            // other two modes with the primary colour.
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service gets the mode through setRepeatMode and the local list through its field.
        // The mode name is saved in preferences, so it outlasts restarts and overrides a loaded
        // list's mode.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Polls the service's position once a second while it plays, updating the bar and the
            // elapsed time. It stops rescheduling once the service no longer reports playing or is
            // gone.
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            // Stops the blinker and forces the time back on, so it is never left hidden
            // mid-blink.
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Binds the audio and cache services, registers the four local receivers and refreshes the
        // player bar; onStop undoes each step. Each step is guarded, so an onStart without an
        // onStop in between does not repeat it.
        playerMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            // The START intent carries PLAYER_TYPE 0. BIND_AUTO_CREATE creates the service when
            // needed, and onServiceConnected finishes the setup.
            Intent intent = new Intent(
                "com.mivorio.dev731714.app796868.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            // LocalBroadcastManager matches categories too. An intent with no category, or with
            // only CATEGORY_DEFAULT, matches these filters.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622024.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622024.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622024.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // bind to the cache service
        if (!cacheBound)
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
                null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Shows the current state at once, before the service connects; with no service bound yet
        // this is the no-track state.
        updatePlayerUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves an expandable list unless the manager is already saving or expanding, since an
        // expansion saves on its own.
        if (playlistExpandable && !Audio622024_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Also unbinds when only bindRequested is set, because bindService was already called for
        // that request.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        // Also clears progressPending, so a hidden spinner is not restarted by the next menu
        // creation.
        hideRefreshProgress();
    }

    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles both buttons and tells them apart by the which argument.
        Dialog dialog = new android.support.v7.app.AlertDialog
        .Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    private void setSoundWithPermission(final int requestCode, final int trackIndex)
    {
        // Needs WRITE_EXTERNAL_STORAGE before setting a sound. Without it, a rationale dialog or
        // the system prompt asks for it with the sound code as request code, and
        // onRequestPermissionsResult continues. With it, the code is mapped to a RingtoneManager
        // type and setRingtone runs at once.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The rationale dialog passes pendingRequestCode on to the permission request, so
                // the later result still names the sound type.
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(
                    message,
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio622024.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }
                ,
                    new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions
                (
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode
                );
            }
        } else
        {
            // A code other than 1 to 3 sets nothing, but the pending request is still cleared.
            switch (requestCode)
            {
                case BUTTON_REQUEST_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case BUTTON_REQUEST_SET_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case BUTTON_REQUEST_SET_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
            String permissions[],
            int[] grantResults)
    {
        // A grant for codes 1 to 3 sets the sound for pendingTrackIndex, which
        // setSoundWithPermission stored. A denial or an empty result does nothing, other codes go
        // to the superclass, and the pending request is cleared in every case.
        switch (requestCode)
        {
            case BUTTON_REQUEST_SET_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case BUTTON_REQUEST_SET_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case BUTTON_REQUEST_SET_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void savePlaylist()
    {
        // Places playlist in the manager's loaded-playlist slot and asks the manager to save it to
        // the JSON file. A null playlist is placed in the slot as it is.
        Intent intent = new Intent(
                "com.mivorio.dev731714.app796868.Audio622024.PlaylistManager.action.SAVE",
                null,
                this,
                Audio622024_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622024_playlist.json");

        Audio622024_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share action stays always visible on the toolbar when allowed. The refresh item is
        // kept only when refreshNeeded is set, and a spinner requested before the menu existed
        // starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshProgress();
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, the submenu entries matching the stored shuffle and repeat
        // modes are checked.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                MenuItem shuffleOnOffMenuItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleOnOffMenuItem != null)
                {
                    shuffleOnOffMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                int menuItemResId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case OFF:
                        break;

                    case ONE_TRACK:
                        menuItemResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemResId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatMenuItemSelected = repeatMenu.findItem(menuItemResId);
                if (repeatMenuItemSelected != null)
                {
                    repeatMenuItemSelected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // When handled is false, the item also goes to the superclass.
        boolean handled = true;

        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.refresh:
                // The scroll position is saved first, so the rebuilt list can return to it in
                // refreshPlaylistView.
                saveListPosition();

                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                break;

            // shuffle_mode_on falls through to the off case with shuffleMode already set, so one
            // call serves both items. handled is then set to false, so the superclass sees the
            // item as well.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            case R.id.shuffle_mode_off:
                if (shuffleMode == null)
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                // Repeat items act only when there is a playlist; without one the superclass
                // handles them.
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else
                    handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(intent);
                }
                break;

            case R.id.goto_current_track:
                // goto_current_track only shows a no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String shareText = "";
                // With a current service track, the text is its title plus the URL when isRemote()
                // allows it. Otherwise the playlist's current item is described. The station name
                // for shareTrackIndex is the last fallback.
                if (audioService != null && audioService.isPrepared())
                {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, titleText);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                        shareText = shareText + (shareText.length() > 0 ? " " : "") + audioItem.uri;
                } else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                    shareText = getString(
                        R.string.listening_to,
                        StationNames.getName(this, shareTrackIndex));

                // The share text goes to the system chooser as plain text in EXTRA_TEXT.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;

            default:
                handled = false;
                break;
        }

        if (handled == false)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        // Returns null only when the preferences cannot be read. A missing key gives OFF, and a
        // stored name that is not a RepeatMode throws IllegalArgumentException.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        // Returns null only when the preferences cannot be read. A missing key gives SEQUENTIAL,
        // and a stored name that is not a ShuffleMode throws IllegalArgumentException.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored preference always wins when it can be read. The playlist, the service and OFF
        // are used only when loadRepeatMode returns null.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The stored preference always wins when it can be read. The playlist, the service and
        // SEQUENTIAL are used only when loadShuffleMode returns null.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void showRefreshProgress()
    {
        // If the refresh item exists, its action view is expanded. Otherwise progressPending stays
        // true and onCreateOptionsMenu starts the spinner later; the flag is also kept across
        // recreation.
        boolean pending = true;

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }

        progressPending = pending;
    }

    private void hideRefreshProgress()
    {
        // Collapses the spinner if the item exists and always clears the pending request.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /**
     * True when the refresh menu item should exist; onCreate sets it for expandable lists.
     */
    private boolean refreshNeeded;
    private boolean progressPending;

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves what onCreate restores: the pending lookup, the info dialog's fields and scroll,
        // the refresh flags and the title text. The scroll is read from the live dialog view only
        // while the dialog is showing.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastCheckedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * This screen's playlist. Loaded or expanded lists replace it, and so does the service's own
     * list when the ids match on connection. Its id decides whether service broadcasts apply to
     * this screen.
     */
    private Playlist playlist;
    private int toolbarColor;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Station index used for the share fallback text; it starts at -1 and is not assigned anywhere
     * in this class.
     */
    int shareTrackIndex = -1;

    /**
     * Shared preferences file for the shuffle and repeat modes, separate from the getPreferences
     * file that holds the list position.
     */
    private static final String PREFS_NAME = "com.mivorio.dev731714.app796868.AudioActivity";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private PlaybackMode playerMode = PlaybackMode.STREAM;
    private AudioCacheService cacheService;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Finishes the player setup once bound. It refreshes the bar, restarts the blink for a paused
     * track and then reconciles the playlists. A missing or empty service list receives this
     * screen's list, while a service list with the same id replaces this screen's list. Pending
     * autoplay is tried last.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null)
            {
                if (isCurrentTrackPlaying())
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                    } else
                    {
                        if (playlist.hasSameId(servicePlaylist))
                        {
                            // From here on playlist and the service's list are the same object, so
                            // local index changes also change the service's list.
                            playlist = servicePlaylist;
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Autoplay here applies the isStopped check that refreshPlaylistView applies.
                    boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                    // autoPlayTrack and startupAutoPlay are both cleared even when playback did
                    // not start, so a later connection does not try again.
                    if (autoPlayTrack >= 0)
                    {
                        if (canAutoPlay)
                            playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        startupAutoPlay = false;
                    } else
                    if (startupAutoPlay)
                    {
                        if (canAutoPlay)
                            playTrack(0);
                        startupAutoPlay = false;
                    }
                }
            }

            // The icons are redrawn after the playlists are reconciled, using the modes from
            // preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }
}
