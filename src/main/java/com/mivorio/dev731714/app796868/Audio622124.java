/*
 * Shows one playlist of audio tracks in a RecyclerView with a control bar below it, and plays
 * tracks through a bound AudioService by sending it intents that carry an action and a track
 * index. onStart binds the player and cache services and registers four local broadcast receivers,
 * and onStop undoes all of them. Player state, position, now-playing text and playlist-manager
 * results come back as broadcasts and update the controls and rows. The playlist is built at once
 * from resource arrays, or asked of Audio622124_PlaylistManager, which answers with
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or PLAYLIST_EXPANDED broadcasts. Shuffle and repeat modes
 * are kept in shared preferences, a background CacheSyncTask matches cache records to files on
 * disk and to the playing track, and each row's context menu offers track info, setting the track
 * as a system sound, sharing and cache actions.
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
 * View.OnClickListener serves the six control-bar buttons through onClick, ItemClickListener turns
 * a row tap into playTrack through onItemClick, and ContextMenuListener builds each row's menu
 * through onCreateContextMenu(ContextMenu, int), whose selections come back in
 * onContextItemSelected.
 */
public class Audio622124 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultFlag = true;
    /**
     * Static, so every instance shares one checker; isParentReachable is the only caller and
     * always passes "material".
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();
    /**
     * Created on first use by showToast and reused after that, so each new message replaces the
     * text of the one Toast instead of stacking a new Toast per tap.
     */
    private Toast toast = null;

    /**
     * Name of the shared-preferences file that holds only the shuffle and repeat modes; the list
     * position keys below go to the separate file returned by getPreferences.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev731714.app796868.AudioActivity";

    /**
     * Stored in the PREFERENCES_NAME file as a ShuffleMode name; getSavedShuffleMode turns it back
     * with valueOf, so any other string would throw.
     */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Stored in the PREFERENCES_NAME file as a RepeatMode name and read back with valueOf in
     * getSavedRepeatMode.
     */
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    /**
     * This key and the next two are written to the getPreferences file by saveListPosition;
     * restoreListPosition reads back only this one.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: GET_TRACK_INFO shows
     * the result and GETTING_TRACK_INFO is the progress dialog whose preparation starts the fetch.
     */
    private static final int DIALOG_GET_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * pending sound assignment.
     */
    private static final int REQUEST_SYSTEM_SETTINGS_PERMISSION = 50;

    /**
     * These codes serve both as the sound type carried through setAsSoundWithPermission and as the
     * permission request code, so onRequestPermissionsResult can map the answer straight back to a
     * RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Context-menu group ids pick the action in onContextItemSelected, while the item id carries
     * the row position; onCreateContextMenu here adds only the ringtone, notification, alarm,
     * share and info groups.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_XTRA_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_GROUP_QUEUE_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_DONT_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_MEDIA_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_REWIND = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

    /**
     * Set from the palette swatch in onToolbarSwatchReady and used as the control bar's
     * background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent; it is saved in
     * the instance state and compared with R.string.no_track to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and null until then; it is not cleared on
     * disconnect, only in onDestroy, so checks for a bound service use serviceBound instead.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and cleared in onStop, so true means a bind
     * is in place or pending, not only that the connection has arrived.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting
     * another, and onStop cancels it before the cache service is unbound.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog for DIALOG_GET_TRACK_INFO and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll view offset.
     */
    private View trackInfoView;

    /**
     * The track info fields hold the dialog's content so that onSaveInstanceState can store it and
     * the managed dialog can be refilled after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is non-null while the progress dialog is up, is
     * saved as "GettingTrackInfo", and is cleared by showTrackInfo or by cancelling.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Uri of the last live stream whose info fetch produced no metadata; isNewBadHtml compares
     * against it so the same stream is not fetched again and gets empty info straight away.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;    // true if the playlist has automatic tracks that need to be expanded.
    private boolean autoPlayPending;       // true if we need to auto play a track in the current playlist.
    private boolean retainingConfig;       // true while the instance is being retained across a configuration change.
    protected RecyclerView recyclerView;   // The list of playable items.
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;

    private boolean progressPending;       // If a refresh is requested, set this true so we can indicate progress when
                                           // the action bar allows modifications.
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel clears it;
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; it can be the same object the service holds, which
     * onServiceConnected and the manager broadcasts arrange.
     */
    private Playlist playlist;
    private PlaylistLoadTask cacheLoader;

    /**
     * Views below are looked up lazily on first use; onStop clears seekBar and trackTitleText so
     * they are found again afterwards.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to StationNames.getName to build the fallback share text when no track can be
     * described.
     */
    int defaultTitleId = -1;
    /**
     * The pending sound assignment: a PERMISSION_REQUEST_* type and a playlist position, with -1
     * in both meaning nothing is pending; every permission path clears them when it finishes or is
     * refused.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;
    /**
     * Both colors are replaced by applyToolbarColors, which onCreate calls; tintColor colors the
     * active controls and accentColor the inactive shuffle and repeat indicators.
     */
    private int tintColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is set only when the connection arrives, while serviceBindRequested is set as
     * soon as bindService is called; onStop unbinds when either is set so a bind still waiting for
     * its connection is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These switches decide which context-menu items are added and acted on; all start enabled
     * here.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The visibility the next blinkRunnable run applies to the elapsed-time text; each run flips
     * it.
     */
    private boolean blinkVisible = false;

    /**
     * Constructed with the activity on the main thread, so runnables posted to it run on the UI
     * thread, where the dialog calls in showTrackInfo must happen.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Row index from the launch intent's "AutoPlayTrack" extra, or -1; it is consumed once by
     * onServiceConnected or refreshAdapter, whichever finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is a ServiceBinder whose serviceReference is dereferenced here; the
            // result can be null, which is why each use below checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Redraws the seek bar, times and buttons as soon as the service's state can be read.
            refreshPlaybackUi();

            // Restarts the blinking elapsed time for a service already paused on this playlist,
            // the same cue the Paused broadcast gives.
            if(audioService != null && isPlaylistActive())
            {
                if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if(blinkTimer != null)
                        blinkTimer.start();
                }
            }

            if(playlist != null && null != audioService)
            {
                Playlist servicePlaylist;
                servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is simply handed this activity's
                // playlist, set for player type 0 with auto-resume off.
                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);

                }
                else if(playlist.hasSameId(servicePlaylist))
                {
                    // If the current playlist matches the new playlist, assume the user wants the new
                    // player's current queue.
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    // The adapter is switched to the service's playlist object so the rows show
                    // the service's order and current track rather than a separate copy.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
                }

                // An explicit AutoPlayTrack from the launch intent takes precedence over the
                // fresh-launch autoplay. Both are cleared so a later reconnect doesn't start
                // playback again. As in refreshAdapter, a playing service is left alone.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 3 while the service is stopped, so track 3
                // plays; if the service is playing, or paused on this same playlist, nothing
                // starts but both flags are still cleared.
                if(autoPlayTrack >= 0)
                {
                    if(canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    // Do this after binding the service so we can access current sequence.
                    if(canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn once the service is known, because currentShuffleMode and
            // currentRepeatMode can fall back to the service's modes.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Runs on every connection, and onStart binds again after each onStop, so the cache
            // file is selected and the activity's own cache file merged in each time the activity
            // comes back.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio622124_cache.dat");
            // The rows show the tracks' cache state.
            if(recyclerView != null && recyclerView.getAdapter() != null)
            {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            // The sync needs audioCacheService, so it starts here as soon as the cache service is
            // available.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheServiceBound is left set, so onStart does not bind again until onStop has
            // cleared it.
            audioCacheService = null;
            cacheLoader = null;
        }
    };

    /**
     * Handles the player service's local broadcasts for state, position, now-playing text, track
     * change and errors, registered in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another playlist's playback never changes these controls.
            if(isPlaylistActive() == false)
                return;

            if("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name, so the service must send one
                // of the PlaybackState names.
                switch(AudioService.PlaybackState.valueOf(stateName))
                {
                    // The pause button appears at once, before Playing arrives, and the seek bar
                    // and elapsed time return to zero for the new track.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true); // Show pause button immediately.
                        stopBlinking();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused starts the elapsed time blinking; Preparing, Playing and Stopped all
                    // stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null)
                            blinkTimer.start();
                        break;

                    // The seek bar is looked up again here because onStop clears the field; the
                    // title is blanked only when it does not already show the "no track" text.
                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows, which show the playing or paused marks.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is used both as the seek bar progress and as the formatted elapsed
                // time, so it shares the unit of getDuration, which sets the seek bar maximum.
                if(seekBar == null)
                    return;
                int pos = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            }

            // Save current track or radio station title text.
            else if("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // An empty or null text becomes the "no track" string; a real text is replaced by
                // "" when the service is stopped and the title does not already say "no track", so
                // a stopped player leaves the title blank.
                if(text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                {
                    if(audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }

            else if("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action))
            {
                // Error messages are shown in the track title line; a null message leaves the
                // title as it was.
                String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if(text != null)
                    setTrackTitle(text);
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE, DOWNLOADED, DELETED and LOADED
     * actions.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A loaded cache file's records are checked against the files on disk; any other
            // change redraws the rows' cache state.
            if("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction()))
            {
                // A freshly loaded cache may hold records that no longer match the files on disk,
                // so a full sync runs instead of just a redraw.
                startCacheSync();
            }
            else if(recyclerView != null && recyclerView.getAdapter() != null)
            {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Created and registered in onStart, unregistered and set to null in onStop.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync()
    {
        // cancel(true) also interrupts the old task; its loops check isCancelled and its
        // onPostExecute skips the redraw, so only the newest task updates the list.
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads every field through this reference, so it has to be set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * current one, "not loaded" starts an expansion, and an expansion error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // If the current playlist matches the new playlist, assume the user wants the new playlist's current
                // queue.
                boolean assumeQueue = false;
                // Example: with no service, assumeQueue is false; with a service holding a
                // playlist whose id differs, false; with a service whose playlist is null or has
                // the same id, true, and then the service gets the loaded playlist below.
                if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)))
                    assumeQueue = false;
                else
                    assumeQueue = true;

                // Both modes are read before the playlist field is replaced, so the loaded
                // playlist takes the user's current modes rather than whatever it was saved with.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Audio622124_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Done before refreshAdapter, because syncServicePlaylist can move the new
                    // playlist's current index to the track the service is playing, which the rows
                    // should show.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // Writes the loaded playlist, now carrying the current modes, back through the
                    // manager.
                    savePlaylist();

                    // Only reached with a non-null service, since assumeQueue is false whenever
                    // audioService is null.
                    if(assumeQueue)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    // The blinking cue is restarted for a service paused on this playlist, as in
                    // onServiceConnected.
                    if(audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if(blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }

            else if("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist yet, so generate one.
                expandPlaylist();
            }
            else if("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // If the current playlist matches the new playlist, assume the user wants the new playlist's current
                // queue.
                boolean assumeQueue = false;
                // Same rule as for PLAYLIST_LOADED; unlike that branch no save is requested here,
                // since expandPlaylist asks the manager to save after expanding.
                if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)))
                    assumeQueue = false;
                else
                    assumeQueue = true;

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Audio622124_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    if(assumeQueue)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The refresh progress is hidden even when no playlist came back, so a failed
                // expansion does not leave the spinner running.
                hideRefreshProgress();
            }
            else if("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is a PlaylistStatus name and valueOf throws on any other
                // string; only ERROR_EXPANDING has an effect, hiding the refresh progress.
                String status = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus)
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
     * Brings the cache records of every playlist item in line with the files on disk and with what
     * the player is doing, off the UI thread, and returns a Boolean that tells onPostExecute
     * whether the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; the task reads the playlist, services and list
         * through it.
         */
        Audio622124 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean modified = false;
            Playlist currentPlaylist = activity.playlist;
            // Without a playlist and a bound cache service nothing is checked and the result is
            // false.
            if(currentPlaylist != null && null != activity.audioCacheService)
            {
                // Both settings are read once per run, so a change during the run only takes
                // effect on the next sync.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadsAllowed = CacheSettings.isDownloaderEnabled();

                AudioItem audioServiceItem;
                boolean activePlaylist = true;
                AudioService playerService = activity.audioService;
                // With a player service the loop also corrects playing marks; without one, the
                // else branch only checks files.
                if(playerService != null)
                {
                    activePlaylist = currentPlaylist.hasSameId(playerService.getPlaylist());
                    // When the service is on another playlist, the comparison item is
                    // AudioItem.empty() and activePlaylist is false. In that case every PLAYING or
                    // STREAMING record is stopped and no track is marked as playing.
                    audioServiceItem = (activePlaylist) ? playerService.getCurrentItem() : AudioItem.empty();
                    // The loop stops early when cancelled; updates already made to earlier items
                    // remain in the cache service.
                    int sequenceLen = currentPlaylist.size();
                    for(int i = 0; i < sequenceLen && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if(audioItem == null)
                            continue;

                        // Cache records are keyed by the item's uri, as used in containsItem,
                        // getCacheItem and setStatus.
                        String resolvedUrl = audioItem.uri;
                        boolean sameTrack = audioItem.isSameTrack(audioServiceItem);

                        // Clear the completed flag of items whose file is gone, and mark downloaded files completed.
                        if(activity.audioCacheService.containsItem(resolvedUrl))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(resolvedUrl);
                            // A record marked downloaded loses its completed flag when its file is
                            // missing; when caching is disabled fileExists is always false, so
                            // every downloaded record in the playlist is cleared.
                            if(cacheItem.downloaded)
                            {
                                boolean fileExists = cacheEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();

                                if(!fileExists)
                                {
                                    modified = true;
                                    activity.audioCacheService.setCompleted(resolvedUrl, false);
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A record in DOWNLOADED state without the downloaded flag is
                                // marked completed when the file is there and reset to NONE when
                                // it is not; either way the run counts as a change.
                                boolean fileExists = cacheEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();

                                if(fileExists)
                                    activity.audioCacheService.setCompleted(resolvedUrl, true);
                                else
                                    activity.audioCacheService.setStatus(resolvedUrl, CacheItem.CacheState.NONE);
                                modified = true;
                            }

                            // If downloads are allowed, queue the download for queued remote tracks; otherwise
                            // stop items that are marked as playing but aren't the current track.
                            CacheItem.CacheState state = cacheItem.state;
                            // Example: a QUEUED record with downloads allowed goes to the else
                            // branch and is queued; with downloads disabled it falls here, and as
                            // it is neither PLAYING nor STREAMING nothing changes.
                            if(!downloadsAllowed || state != CacheItem.CacheState.QUEUED)
                            {
                                if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A record still marked PLAYING or STREAMING is set to STOPPED
                                    // when the service is on another playlist or on another track.
                                    if(!activePlaylist || !sameTrack)
                                    {
                                        activity.audioCacheService.setStatus(resolvedUrl, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            else if(audioItem.isRemote() && !audioItem.trackType.isLiveStream())
                            {
                                // Only remote tracks that are not live streams are queued for
                                // download.
                                activity.audioCacheService.queueDownload(audioItem.uri);
                            }
                        }

                        // This lies outside the containsItem check, so the service's current track
                        // gets its state set whether or not the cache had a record for it; a
                        // stopped player leaves the record as it is.
                        if(activePlaylist && sameTrack)
                        {
                            if(playerService.isPlaying())
                            {
                                activity.audioCacheService.setStatus(resolvedUrl,
                                        playerService.isStreaming()
                                                ? CacheItem.CacheState.STREAMING
                                                : CacheItem.CacheState.PLAYING);
                                modified = true;
                            }
                            else if(playerService.isPaused())
                            {
                                activity.audioCacheService.setStatus(resolvedUrl, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the file checks run, so no playing marks are
                    // changed.
                    int sequenceLen = currentPlaylist.size();
                    for(int i = 0; i < sequenceLen && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if(audioItem == null)
                            continue;

                        String resolvedUrl = audioItem.uri;
                        if(activity.audioCacheService.containsItem(resolvedUrl))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(resolvedUrl);

                            if(cacheItem.downloaded)
                            {
                                boolean fileExists = cacheEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();

                                if(!fileExists)
                                {
                                    activity.audioCacheService.setCompleted(resolvedUrl, false);
                                    modified = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = cacheEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();

                                if(fileExists)
                                    activity.audioCacheService.setCompleted(resolvedUrl, true);
                                else
                                    activity.audioCacheService.setStatus(resolvedUrl, CacheItem.CacheState.NONE);
                                modified = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed to a Boolean, which onPostExecute casts back.
            return modified;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // onPostExecute runs on the UI thread; the list is redrawn only when the run was not
            // cancelled and changed at least one record.
            Boolean modified = (Boolean) result;
            if(!isCancelled() && modified && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the control bar and list, restores saved state, reads the launch intent's autoplay
     * request and then produces the playlist, either at once or through the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622124_activity_title);

        /// Set up the buttons in the music controls toolbar.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if(viewStub != null)
        {
            // NO_ID as the inflated id lets the inflated root keep the id from its own layout,
            // which later lookups such as R.id.music_controls in onToolbarSwatchReady use.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if(view == null)
                viewStub.setVisibility(View.GONE);
        }

        // This activity is the click listener of all six buttons; onClick tells them apart by view
        // id.
        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);


        // recyclerView is used without a null check here, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore the saved instance state.
        boolean wasGettingTrackInfo = false;
        if(savedInstanceState != null)
        {
            // The track info fields are restored so that a managed info dialog rebuilt by the
            // framework can be filled again in onPrepareDialog.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingInfoItem means a fetch was running; the restored progress dialog's
            // onPrepareDialog starts it again.
            if(pendingInfoItem != null)
                wasGettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);

            // progressPending lets a refresh spinner requested before the menu existed be shown
            // once onCreateOptionsMenu runs.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if(intent != null)
        {
            // Only a fresh launch reads AutoPlayTrack; after recreation it stays -1 so the same
            // intent does not start a track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch from the launcher gives true, a launch from the notification
        // gives false so the service's track is kept, and a recreated activity gives false.
        autoPlayPending = (savedInstanceState == null && false == fromNotification);

        // When the manager isn't loading or expanding, the playlist is produced here. An expandable one is
        // requested from the manager; a fixed one is built from the resource arrays at once.
        if(Audio622124_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            // Whether the playlist needs expanding is decided from the track types and files
            // arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio622124_track_types, R.array.Audio622124_track_files);
            if(playlistExpandable)
            {
                // Generate the list from external resources.
                needRefreshAction = true;
                // A load with maximum age 0 is asked for when a track info dialog was showing or
                // loading; otherwise one day, 1000*60*60*24 = 86,400,000 ms.
                if(showingTrackInfo || wasGettingTrackInfo)
                    refreshPlaylist(0);
                else
                    refreshPlaylist(1000 * 60 * 60 * 24);
            }
            else
            {
                // Generate the list from built-in resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The fixed playlist is built synchronously from four resource arrays and shown at
                // once, with no manager involved.
                expander.templateName = "Audio622124/playlist_113";
                expander = expander.fromResources(this,
                        R.array.Audio622124_track_files, R.array.Audio622124_track_titles,
                        R.array.Audio622124_track_descriptions, R.array.Audio622124_track_types);

                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else
        {
            // When the manager is busy, the expandable flag is only computed on a fresh launch,
            // since after recreation it was restored above; the playlist itself arrives later
            // through a manager broadcast.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio622124_track_types, R.array.Audio622124_track_files);
                if(playlistExpandable)
                    needRefreshAction = true;
            }
            // A running expansion shows the refresh progress, deferred through progressPending if
            // the menu does not exist yet.
            if(Audio622124_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Allow volume controls to change stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // If this is being used with an ad layout, there will be an id named contentAdLayout.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // contentAdLayout can be null when the layout has no such view, and it is passed on as is.
        AdManager.setupAds(this, contentAdLayout);

        // Determine initial screen orientation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();

        // -1 makes applyToolbarColors take the tint from the toolbar theme until a palette swatch
        // arrives.
        applyToolbarColors(-1);
    }

    /**
     * Binds the player and cache services and registers the four local receivers, each only when
     * not already done, then redraws the controls from whatever is known so far.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The playback mode is read again on every start, so a change made elsewhere takes effect
        // when the user returns.
        playMode = PodcastPreferences.getPlaybackMode(this);

        // serviceBindRequested stops a second bind while the first connection has not arrived yet.
        if(serviceBound == false && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, Audio622124.this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound with its START action.
        if(!cacheServiceBound)
        {
            // BIND_AUTO_CREATE creates the cache service if needed; the return value records
            // whether the bind was accepted.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Register for local service broadcasts.
        if(audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Register for local ringtone broadcasts.
        if(setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Register for local broadcasts from the playlist manager.
        if(playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        if(audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Runs before the service connects as well; without a service it shows the disabled "no
        // track" state, which onServiceConnected then corrects.
        refreshPlaybackUi();
    }

    /**
     * Called before onStart when the stopped activity comes back: an expandable playlist in
     * EXPANDED status is expanded again, one in SAVED status is reloaded if older than a day, and
     * other statuses leave it alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Refresh an expandable playlist.
        if(playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio622124_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
                refreshPlaylist(1000*60*60*24); // One day
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position, current track and player state are saved on every pause, so
     * restoreListPosition can scroll back after the playlist is rebuilt.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Releases everything onStart acquired, in a way that lets the next onStart acquire it all
     * again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if(playlistExpandable && !Audio622124_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The task is cancelled before the cache service is unbound, as it reads that service.
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared, so the next onStart binds again.
        if(serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // While stopped, service broadcasts are missed; the refreshPlaybackUi call in onStart
        // catches the controls up.
        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if(audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so setTrackTitle and progressUpdater look the views up again after the activity
        // returns.
        trackTitleText = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Cancels any running info fetch, drops the service reference and stops the blink timer before
     * the activity goes.
     */
    @Override
    public void onDestroy()
    {
        if(currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingInfoItem = null;
        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Stores the track info, refresh and status fields under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save state
        if(pendingInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise the last
        // stored trackInfoScrollY is saved.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * A swatch of -1 leaves the background as it was; the contrast color goes to
     * applyToolbarColors, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor)
    {
        if(swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(contrastColor);
    }

    /**
     * Sets the tint and accent colors of the music controls.
     *
     * @param accentColor The color to use, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColors(int accentColor)
    {
        // The parameter shadows the accentColor field, hence this.accentColor below; when it is -1
        // and the theme attribute is missing, tintColor keeps its previous value.
        if(accentColor == -1)
        {
            int themeResId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if(themeResId != 0)
            {
                int color = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, themeResId));
                tintColor = color;
            }
        }
        else
        {
            tintColor = accentColor;
        }
        // accentColor becomes the theme's inactive variant of the tint, or the tint itself without
        // a theme; the shuffle and repeat icons use it for their off look.
        this.accentColor = tintColor;
        int themeResId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if(themeResId != 0)
        {
            int color = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, themeResId), tintColor);
            this.accentColor = color;
        }

        /// Tint the top-level buttons
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if(playImage != null)
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if(pauseImage != null)
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if(trackTitle != null)
            trackTitle.setTextColor(tintColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if(timeCurrent != null)
            timeCurrent.setTextColor(tintColor);

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if(prevImage != null)
            prevImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if(nextImage != null)
            nextImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleImage != null)
            shuffleImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatImage != null)
            repeatImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if(timeTotal != null)
            timeTotal.setTextColor(tintColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio622124_activity_title); // Same as the action bar title
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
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
        return reachabilityChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles the menu's stop, share, refresh, shuffle, repeat and current-track items; anything
     * not handled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
            // The stop intent is addressed to the bound service's own class, taken from the
            // instance.
            case R.id.stop:
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Audio622124.this, audioService.getClass()));
                handled = true;
                break;

            case R.id.share:
                String shareText = "";
                // Example: a prepared service playing remote track "Song" gives the listening_to
                // sentence for "Song" followed by a space and the track's uri; a local track gives
                // only the sentence.
                if(audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isRemote())
                    {
                        if(shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + audioItem.uri;
                    }
                }
                else if(playlist != null)
                {
                    // With no prepared service the playlist's current item, if any, is described
                    // through describeTrack.
                    if(playlist.getCurrentIndex() != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = describeTrack(audioItem);
                    }
                }
                // When nothing could be described, the share text names the station from
                // defaultTitleId.
                if(shareText.length() == 0)
                    shareText = getString(R.string.listening_to, StationNames.getName(this, defaultTitleId));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first so restoreListPosition, run by refreshAdapter
                // when the expanded playlist arrives, returns to the same row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat modes are changed only when a playlist exists; otherwise the item goes to
                // the superclass.
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // User may have returned from the write settings permission screen.
        if(requestCode == REQUEST_SYSTEM_SETTINGS_PERMISSION)
        {
            // The user may return from the write-settings screen without granting it; only with
            // the permission granted and a pending pair does the storage-permission step follow.
            if(canWriteSettings())
            {
                if(pendingPermissionType != -1 && pendingPermissionItem != -1)
                    setAsSoundWithPermission(pendingPermissionType, pendingPermissionItem);
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type given by setAsSoundWithPermission; a grant runs
     * setTrackAs for the pending row, and the pending pair is cleared afterwards in every case,
     * including a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String []permissions, int []grantResults)
    {
        switch(requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
                // If the permission was granted, retry the operation.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending operation so it doesn't get done later.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Second step of setting a track as a system sound, after write-settings access: it stores the
     * pending pair and checks WRITE_EXTERNAL_STORAGE, then shows a rationale, requests the
     * permission, or sets the sound at once.
     */
    private void setAsSoundWithPermission(int soundType, int pos)
    {
        // Save for later, in case we need to request permission.
        pendingPermissionType = soundType;
        pendingPermissionItem = pos;

        // Check for external storage write permission.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permission != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, a confirm dialog comes first and only its OK button
            // requests the permission.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain the need for the permission first.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    // default falls into the negative case, so any button other
                                    // than OK clears the pending operation.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        {
                                            // The request code is pendingPermissionType as it is
                                            // when the button is pressed, so
                                            // onRequestPermissionsResult gets the sound type back.
                                            ActivityCompat.requestPermissions(
                                                    Audio622124.this,
                                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                    pendingPermissionType);
                                        }
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Clear the pending operation so it doesn't get done later.
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    soundType);
            return;
        }

        // Otherwise, we already have the permission, so set it...
        switch(soundType)
        {
            // With the permission already granted, the PERMISSION_REQUEST_* type maps to the
            // matching RingtoneManager type.
            case PERMISSION_REQUEST_RINGTONE:
                setTrackAs(pos, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                setTrackAs(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_ALARM:
                setTrackAs(pos, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than
     * maxAgeMilliseconds; PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers.
     */
    private void refreshPlaylist(long maxAgeMilliseconds)
    {
        Intent managerIntent = new Intent("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.action.LOAD", null, this, Audio622124_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622124_playlist.json");
        managerIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(managerIntent);
    }

    /**
     * Receives a fetch result, or null or empty metadata when there is none, clears the pending
     * fetch so onPrepareDialog does not start it again, and on the UI thread swaps the progress
     * dialog for the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        currentTask = null;
        pendingInfoItem = null;
        if(uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String info = "";
                    // TrackInfo2.empty() is compared by reference, so only a real result counts:
                    // a live stream's adds the stream status lines, a file's gives its tags. With
                    // metadata text, the title becomes the item title, a blank line, then the
                    // text, e.g. "Song", blank line, "Live now".
                    boolean hasMetadata = metadata != null && metadata != StreamMetadata.empty();
                    if(hasMetadata && item.trackType.isLiveStream())
                    {
                        String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getSongTitle().length() > 0)
                                ? item.title + lineSep + lineSep + metadata.getSongTitle()
                                : item.title;
                        // The status lines read online when metadata.status is non-zero, then
                        // current and unique listeners, peak, maximum and bitrate, each on its own
                        // line.
                        info = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                lineSep + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                lineSep + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                        trackInfoTitle = item.title;

                    trackInfoShoutcast = info;
                    // Artist, album and year come from a file's tags, and are cleared otherwise so
                    // values from an earlier track don't show.
                    trackInfoArtist = hasMetadata ? metadata.artist : "";
                    trackInfoAlbum = hasMetadata ? metadata.album : "";
                    trackInfoYear = hasMetadata ? metadata.year : "";
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_GET_TRACK_INFO);

                    // A live stream that gave no metadata is remembered, so the next request for
                    // it shows empty info without fetching again.
                    if (!hasMetadata && item.trackType.isLiveStream())
                    {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * First step of setting a track as a system sound when write-settings access is missing: OK
     * opens the system screen for this package, and onActivityResult continues from there with the
     * stored pending pair.
     */
    private void requestWriteSettingsPermission(int soundType, int pos)
    {
        // Save for later, if we can't complete the operation now.
        pendingPermissionType =  soundType;
        pendingPermissionItem = pos;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch(which)
                    {
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE: // Open the system write settings screen.
                            Intent managePermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            managePermissionIntent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                            startActivityForResult(managePermissionIntent, REQUEST_SYSTEM_SETTINGS_PERMISSION);
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
            });
    }

    /**
     * Builds the share text for one item, wrapped in R.string.listening_to when it is not empty.
     * With a title, it is the title, then album, artist and year in parentheses where present, then
     * the URL. For example, title "Song", artist "Band", year "1999" and a URL give "Song (Band,
     * 1999) URL". Without a title the URL alone is used, and with neither "" is returned.
     */
    private String describeTrack(AudioItem audioItem)
    {
        // Only a titled item gets the parenthesized details and a uri; an untitled one falls back
        // to its uri alone, and the uri is added after the title only for remote items.
        String title = "";

        if(audioItem != null)
        {
            title = audioItem.title;
            if(title == null || title.length() <= 0)
            {
                title = audioItem.uri;
                if(title == null || title.length() <= 0)
                    title = "";
            }
            else
            {
                String album, artist, year;
                album = audioItem.album;
                artist = audioItem.artist;
                year = audioItem.year;
                boolean hasAlbum, hasArtist, hasYear;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear)
                {
                    title = title + " (";
                    if(hasAlbum)
                    {
                        title = title + album;
                        if(hasArtist)
                            title = title + ", " + artist;
                        if(hasYear)
                            title += ", " + year;
                    }
                    else if(hasArtist)
                    {
                        title += artist;
                        if(hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                if(audioItem.isRemote())
                {
                    if(title.length() > 0)
                        title += " ";
                    title = title + audioItem.uri;
                }
            }
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Runs each time a managed dialog is shown: it fills the info dialog from the track info
     * fields, or for the progress dialog starts the fetch for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case DIALOG_GET_TRACK_INFO:
                // Each of the five sections shows its heading, rule and text only when its text is
                // non-empty, and hides all three otherwise.
                if(showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null)
                        titleText.setText(
                                (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if(artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if(artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if(artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if(artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if(albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if(albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if(albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if(albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if(yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if(yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if(yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if(yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if(shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if(shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if(descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if(descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out; it
                            // is only restored when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run() { scrollView.scrollTo(0, trackInfoScrollY); }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if(descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if(descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Because the fetch starts here, a progress dialog restored after recreation
                // starts the fetch again for the saved item.
                if(pendingInfoItem != null)
                {
                    final AudioItem item = pendingInfoItem;
                    if(item.trackType.isLiveStream())
                    {
                        // A live stream is fetched with ShoutcastInfoTask unless its uri is the
                        // one that last gave no metadata, which gets empty info at once.
                        if(isNewBadHtml(item.uri))
                        {
                            pendingInfoItem = item;
                            TrackInfoListener completion = new TrackInfoListener()
                            {
                                @Override
                                public void onTrackInfoUpdated(StreamMetadata result)
                                {
                                    showTrackInfo(item, result);
                                }
                            };
                            ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(completion);
                            currentTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{ item.uri });
                        }
                        else
                            showTrackInfo(item, StreamMetadata.empty());
                    }
                    else
                    {
                        // For local files and remote tracks, read the info from the track itself.
                        pendingInfoItem = item;
                        // Each task's completion calls showTrackInfo with its result.
                        TrackInfoListener completion = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfoUpdated(StreamMetadata result)
                            {
                                showTrackInfo(item, result);
                            }
                        };
                        if(item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(completion);
                            currentTask = assetInfoTask;
                            try
                            {
                                String file = item.uri;

                                // If this playlist is in a subfolder of the assets folder, redirect the track.
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "rock" and uri "a.mp3" open the asset
                                // "rock/a.mp3".
                                if(folder != null && !"".equals(folder))
                                    file = folder + "/" + file;

                                // openFd throws IOException for a missing asset or one stored
                                // compressed.
                                assetInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(file) });
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();
                                // On failure the info dialog still opens, with null metadata, so
                                // the title and description are shown without tags.
                                currentTask = null;
                                pendingInfoItem = null;
                                if(uiHandler != null)
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(completion);
                            currentTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{ item.uri });
                        }
                    }
                }
                else
                {
                    // With no item to fetch the progress dialog is removed, posted so the removal
                    // happens after the current show.
                    if(uiHandler != null)
                    {
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run() { removeDialog(DIALOG_GETTING_TRACK_INFO); }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Builds each managed dialog once per id; later showDialog calls reuse it and onPrepareDialog
     * refreshes its content.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            case DIALOG_GET_TRACK_INFO:
                // trackInfoView keeps the inflated view so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDlg = null;
                dialog = progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the fetch, clears the pending
                        // item and removes the dialog, so the next request builds a new one.
                        if(currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingInfoItem = null;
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
     * Returns true only for a non-null url that differs from lastBadHtml, so a null uri never
     * starts a fetch.
     */
    private boolean isNewBadHtml(String url)
    {
        boolean isNew = false;
        if(url != null && !url.equals(lastBadHtml))
            isNew = true;
        return isNew;
    }

    /**
     * Dispatches the control-bar buttons by view id; play, pause and stop go to the service as
     * intents, and previous or next only move the local playlist when the service is not on this
     * playlist.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            switch(view.getId())
            {
                case R.id.play:
                    if(audioService != null)
                    {
                        // Play hands this playlist to the service and starts at its current index,
                        // or at 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        audioIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        audioIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                        startService(audioIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if(audioService != null)
                        startService(new Intent(audioService.getPauseAction(), null, Audio622124.this, audioService.getClass()));
                    break;

                case R.id.stop:
                    if(audioService != null)
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;

                case R.id.prev:
                    // When the service plays this playlist it changes the track; otherwise only
                    // the playlist's current index moves and the rows redraw.
                    if(isPlaylistActive())
                    {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else if(playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    break;

                case R.id.next:
                    if(isPlaylistActive())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else if(playlist != null)
                    {
                        playlist.next(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                case R.id.indicator_shuffle:
                    // Toggle the current shuffle mode
                    if(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;

                case R.id.indicator_repeat:
                    // Loop through the 3 states, OFF->ONE_TRACK->ALL_TRACKS->OFF
                    Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
                    switch(currentRepeatMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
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
     * Attaches the playlist to the list, creating the adapter the first time, connects the cache
     * state and starts a sync, restores the scroll position, and then runs a pending autoplay if
     * the service is already bound.
     */
    private void refreshAdapter()
    {
        if(recyclerView == null)
            return;

        if(recyclerView.getAdapter() == null)
        {
            // The adapter gets this activity three times: as context, as row click listener and as
            // context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622124));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        startCacheSync();
        restoreListPosition();

        if(null != playlist && null != audioService)
        {
            // Example: AutoPlayTrack 2 with the service paused on another playlist plays track 2;
            // paused on this playlist it does not, and the request is dropped either way.
            if(autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending autoplay the method ends here; with a service missing, both
                // autoplay flags survive for onServiceConnected.
                if(!autoPlayPending)
                    return;
                // Only autoplay if the service is stopped, or paused on another playlist.
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Makes position the playlist's current track, and when the adapter has an item there and the
     * service exists, hands the playlist to the service and starts playback of that index.
     */
    private void playTrack(int position)
    {
        if(playlist != null)
            playlist.setCurrentIndex(position);

        // The item comes from the adapter, so with no adapter yet nothing is played and only the
        // playlist's index changes.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(playlistAdapter != null)
            item = (AudioItem) playlistAdapter.getItem(position);

        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
            startService(audioIntent);

            trackTitleText = null;
            // When the service is not bound yet, it is bound with the same intent and the controls
            // are redrawn by onServiceConnected instead.
            if(!serviceBound)
            {
                serviceBindRequested = true;
                bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; since getSavedRepeatMode falls back to OFF when the key is
     * missing, the playlist and service fallbacks are reached only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode currentRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if(repeatMode == null)
        {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * As in currentRepeatMode: a missing key gives SEQUENTIAL, so the playlist and service are
     * consulted only without a preferences object.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if(shuffleMode == null)
        {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, reshuffling each
     * on SHUFFLE, then updates the indicator, saves the mode and shows the message if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service holds the very same instance, it was already shuffled just
                // above, so it is shuffled only when isSameInstance is false.
                boolean differentPlaylist = (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true);
                if(differentPlaylist)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save state. We have to resort to using preferences because onDestroy is unreliable.
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the method returns.
                editor.commit();
            }
        }

        if(toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * SHUFFLE colors the icon with the active tint; SEQUENTIAL and any other value restore the
     * shuffle icon in the inactive accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(imageView != null)
        {
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told directly, not through its playlist, and this activity's playlist keeps
     * the same mode, so both agree after the call.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        // Save state. We have to resort to using preferences because onDestroy is unreliable.
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if(toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * OFF shows the plain repeat icon in the inactive accent, ONE_TRACK the repeat-one icon in the
     * tint, and ALL_TRACKS the plain icon in the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            switch(repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text)
    {
        if(text != null && text.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back and touches outside the dialog.
     */
    private void showConfirmDialog(String msg,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Rebuilds the seek bar, times, title and buttons from the service: enabled and filled when
     * the service plays this playlist, disabled and reset to zero with "no track" otherwise.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);
                if(audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached yet,
                    // no status is stored, or the status is "no track", so a shown error message
                    // stays.
                    if(trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 shows as zero and "0:00"; the duration is treated the same
                    // way below.
                    int pos = audioService.getCurrentPosition();
                    String position;
                    if(pos != -1)
                    {
                        seekBar.setProgress(pos);
                        position = TimeFormatter.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        position = "0:00";
                    }
                    setCurrentTimeText(position);

                    String duration;
                    pos = audioService.getDuration();
                    if(pos != -1)
                        duration = TimeFormatter.format(pos);
                    else
                        duration = "0:00";
                    setTotalTimeText(duration);

                    // While playing, progressUpdater takes over, rescheduling itself every second.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // elapsed time follows the thumb either way.
                        if(fromUser && audioService != null)
                        {
                            boolean activePlaylist = isPlaylistActive();
                            if(activePlaylist)
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the pause button when playing is true and the service plays this playlist, and the
     * play button otherwise; e.g. true while the service plays another playlist still shows play.
     */
    private void updatePlayPauseButtons(final boolean playing)
    {
        // "Playing" status is only significant if the service is playing this activity's playlist.
        boolean isPlaying = (playing && isPlaylistActive());

        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if(playButton != null)
        {
            if(isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if(pauseButton != null)
        {
            if(isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when both exist and the service's playlist has this playlist's id; nearly every
     * control update checks it.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()));
    }

    /**
     * statusText is stored even when the view is missing, so the text is saved and restored with
     * the instance state.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if(trackTitleText == null)
            trackTitleText = (TextView) findViewById(R.id.track_title);
        if(trackTitleText != null)
            trackTitleText.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        // Set the text of the elapsed time.
        if(currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if(currentTimeText != null)
            currentTimeText.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        // Set the text of the total time.
        if(totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if(totalTimeText != null)
            totalTimeText.setText(text);
    }

    /**
     * Run by blinkTimer; each run shows or hides the elapsed time and flips blinkVisible for the
     * next run.
     */
    private Runnable blinkRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if(currentTimeText != null)
            {
                if(blinkVisible)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    };

    /**
     * Must stay below blinkRunnable, because field initializers run in order of declaration and an
     * earlier position would pass null to the timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(blinkRunnable);

    /**
     * Leaves the elapsed time visible so blinking never stops with the text hidden; nothing
     * happens before the time view has been looked up.
     */
    private void stopBlinking()
    {
        if(blinkTimer != null && currentTimeText != null)
        {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the seek bar and elapsed time once a second while the service plays; the chain
     * ends when playback stops or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    if(pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Maps a RingtoneManager type to its label for the error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int id;
        switch(soundType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id =R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(id);
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
     * not a live stream, and for a ringtone that the device has telephony, showing a toast at the
     * first failure; otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setTrackAs(int pos, int ringtoneType)
    {
        if(isExternalStorageMounted())
        {
            if(playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(pos) ? playlist.getItem(pos) : null);
                if(item != null)
                {
                    if(item.trackType.isLiveStream())
                    {
                        // Notify with a failure message
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Check for ringtone on WiFi-only device.
                        if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    // The ringtone item is only offered when this device supports telephony.
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int i)
    {
        // The menu item id is the row position, so onContextItemSelected can find the row again;
        // the info item is added only when the row has an item.
        if(playlist != null && playlist.isValidIndex(i))
        {
            // Set the dialog title.
            AudioItem item = playlist.getItem(i);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_XTRA_INFO, i, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Add menu items.
            if(ringtoneMenuEnabled && hasTelephony())
                menu.add(CONTEXT_GROUP_RINGTONE, i, 0, R.string.audio_context_menu_ringtone);

            // Show the notification sound menu.
            if(notificationMenuEnabled)
                menu.add(CONTEXT_GROUP_NOTIFICATION, i, 0, R.string.audio_context_menu_notification_sound);


            // Show the alarm menu.
            if(alarmMenuEnabled)
                menu.add(CONTEXT_GROUP_ALARM, i, 0, R.string.audio_context_menu_alarm_sound);

            // Show the share menu.
            if(shareMenuEnabled)
                menu.add(CONTEXT_GROUP_SHARE, i, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Recovers the row from the item id and acts by group id; the sound items run the two-step
     * permission chain, write settings first, then storage, then setTrackAs.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int pos = item.getItemId();
        if(pos == -1)
            return super.onContextItemSelected(item);

        Intent intent = null;
        switch(item.getGroupId())
        {
            case CONTEXT_GROUP_ALARM:
                // With write-settings access the chain skips to the storage step; otherwise the
                // confirm dialog of requestWriteSettingsPermission comes first.
                if(alarmMenuEnabled)
                {
                    if(canWriteSettings())
                        setAsSoundWithPermission(PERMISSION_REQUEST_ALARM, pos);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, pos);
                }
                break;


            case CONTEXT_GROUP_NOTIFICATION:
                if(notificationMenuEnabled)
                {
                    if(canWriteSettings())
                        setAsSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, pos);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, pos);
                }
                break;

            case CONTEXT_GROUP_RINGTONE:
                if(ringtoneMenuEnabled)
                {
                    if(canWriteSettings())
                        setAsSoundWithPermission(PERMISSION_REQUEST_RINGTONE, pos);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, pos);
                }
                break;

            case CONTEXT_GROUP_SHARE:
                if(shareMenuEnabled)
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if(audioItem != null)
                        {
                            // An empty description falls back to the station name from
                            // defaultTitleId.
                            String preface = describeTrack(audioItem);
                            if(preface.length() == 0)
                                preface = getString(R.string.listening_to, StationNames.getName(this, defaultTitleId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, preface);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if(intent != null)
                        startActivity(intent);
                }
                break;

            case CONTEXT_GROUP_XTRA_INFO:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if(audioItem != null)
                    {
                        // The fetch itself starts in onPrepareDialog when the progress dialog is
                        // shown.
                        pendingInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_MEDIA_PLAY:
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_GROUP_PAUSE:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if(audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist())
                        && playlist.isCurrent(pos))
                {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_GROUP_STOP:
                if(audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist())
                        && playlist.isCurrent(pos))
                {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_GROUP_REWIND:
                if(audioService != null && playlist != null)
                {
                    // Rewinding the current track seeks the player to 0 and resets its saved
                    // position; any other row only has its saved position reset, which needs the
                    // cache service.
                    boolean needRefresh = false;
                    if(playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(pos))
                    {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null)
                            audioCacheService.setPlaybackPosition(playlist.getUri(pos), 0);
                        needRefresh = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.setPlaybackPosition(playlist.getUri(pos), 0);
                        needRefresh = true;
                    }
                    if(needRefresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case CONTEXT_GROUP_DOWNLOAD:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if(audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream())
                    {
                        // Download the track and start playing it once the download completes.
                        int requestCode = RequestCodes.next();
                        Playlist servicePlaylist = playlist;
                        String key = audioItem.title;

                        intent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", pos);
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                        if(servicePlaylist != null)
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", servicePlaylist.id);
                        // The play intent carries the row, player type, playlist id, manager
                        // prefix and title, along with a PendingIntent that loads the playlist
                        // file, so the service can be started on completion without this activity.
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622124_PlaylistManager.getActionPrefix());
                        if(key != null && !key.isEmpty())
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", key);

                        Intent loadIntent = Audio622124_PlaylistManager.createLoadIntent(this, "Audio622124_playlist.json");
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if(autoPlayIntent != null)
                        {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the cache service with the same
                            // autoplay PendingIntent.
                            if(audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri,
                                        false,
                                        true,
                                        autoPlayIntent); // Use this intent to play on completion.
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case CONTEXT_GROUP_QUEUE_DOWNLOAD:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if(audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream())
                    {
                        // Without a bound cache service, the download is requested by intent with
                        // autoplay off.
                        if(audioCacheService == null)
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else
                            audioCacheService.queueDownload(audioItem.uri);
                    }
                }
                break;

            case CONTEXT_GROUP_DONT_DOWNLOAD:
                // Cancelling needs the bound cache service; without it nothing happens.
                if(playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if(audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case CONTEXT_GROUP_DELETE:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if(audioItem != null)
                    {
                        // Without a bound cache service the deletion goes to the service as a
                        // DELETE intent.
                        if(audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Each handled group reports the selection as consumed.
        return true;
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected when the
    // service was playing a matching playlist.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // A service playlist with another id is left in place: the method returns before
        // setPlaylist, so the service keeps its playlist.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.verify();
                if(!servicePlaylist.isEqualTo(playlist))
                {
                    if(!servicePlaylist.hasSameId(newPlaylist))
                        return;
                    // Example: the service list's index 4 still holds the service's current item,
                    // so index 4 is set on the new playlist; had it been -1 or a different item,
                    // the item would be searched in the new playlist, first by equality then by
                    // uri, e.g. found at 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's playback state, which saveListPosition
                // later stores.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int pos)
    {
        if(pos < 0)
            return;

        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the current track
     * and player state, in the activity's getPreferences file.
     */
    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    // Save list position and player state.
                    editor.putInt(PREF_LIST_INDEX, index);
                    if(playlist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only the list index is read back; the current track and player state saved with it are not
     * used here.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Puts a new playlist built without fromResources into the manager as its current playlist,
     * then asks the manager to expand from the resource arrays passed as extras and to save the
     * result, and shows the refresh progress.
     */
    private void expandPlaylist()
    {
        // Start the manager to expand the playlist; it sends a broadcast when complete.
        Intent managerIntent = new Intent("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622124_PlaylistManager.class);
        Playlist.PlaylistExpander newExpander = new Playlist.PlaylistExpander(this);
        newExpander.templateName = "Audio622124/playlist_113";
        newExpander.source = Playlist.Source.AUTOMATIC;
        newExpander.shuffleMode = currentShuffleMode();
        newExpander.repeatMode = currentRepeatMode();
        newExpander.activityClassName = getClass().getName();
        Audio622124_PlaylistManager.setCurrentPlaylist(newExpander.build());

        managerIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622124_track_files);
        managerIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622124_track_titles);
        managerIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622124_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622124_track_types);
        managerIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622124_playlist.json");
        managerIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        showRefreshProgress();
    }

    /**
     * The manager saves whatever its current playlist is, so this activity's playlist is set there
     * before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent managerIntent = new Intent("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.action.SAVE", null, this, Audio622124_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622124_playlist.json");
        Audio622124_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Before API 23 the permission is granted at install, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        // The permission WRITE_SETTINGS must be explicitly granted to change ringtone settings.
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            boolean permission = Settings.System.canWrite(this);
            if(!permission)
                canWrite = false;
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager also counts as having telephony.
     */
    private boolean hasTelephony()
    {
        // True unless the device reports that it has no phone radio.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = ((TelephonyManager)this.getSystemService(TELEPHONY_SERVICE));
        if(telephonyManager != null)
        {
            if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = false;
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted()
    {
        boolean mounted = false;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            mounted = true;
        return mounted;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressPending is
     * set so onCreateOptionsMenu shows it once the menu is built.
     */
    private void showRefreshProgress()
    {
        boolean pending;
        if(refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else
            pending = true;

        progressPending = pending;
    }

    /**
     * Also clears progressPending, so a spinner that was deferred never appears.
     */
    private void hideRefreshProgress()
    {
        if(refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        progressPending = false;
    }

    /**
     * Checks the shuffle and repeat submenu items that match the current modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null)
            {
                MenuItem checkItem = null;
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                shuffleMode = currentShuffleMode();
                int resId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                checkItem = shuffleMenu.findItem(resId);
                if(checkItem != null)
                    checkItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null)
            {
                MenuItem checkItem = null;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                repeatMode = currentRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                checkItem = repeatMenu.findItem(resId);
                if(checkItem != null)
                    checkItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the list menu, makes share an always-shown action or removes it, and keeps the
     * refresh item only when needRefreshAction is set, remembering it so showRefreshProgress can
     * reach it and showing any deferred progress.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean showIndexMenu = true;
        int indexResId = R.menu.audio_list_options_menu;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(indexResId, menu);

        // Optionally show the share menu item as an action.
        if(shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressPending)
                showRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, showIndexMenu);
    }
}
