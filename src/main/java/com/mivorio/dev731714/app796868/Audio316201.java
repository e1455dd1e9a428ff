/*
 * Shows a playlist of audio tracks in a RecyclerView above a pinned control bar, and drives a
 * bound AudioService for playback and a bound AudioCacheService for locally stored copies of
 * tracks. The playlist is either built at once from resource arrays or, when expandable, loaded or
 * expanded by Audio316201_PlaylistManager, which hands the result back through its static current
 * playlist plus a local broadcast. Both services are bound and four local receivers registered in
 * onStart and released in onStop, and the service's broadcasts update the seek bar, times, title
 * and play/pause buttons. The playlist field is shared by UI callbacks, the receivers and
 * CacheSyncTask's background thread. Repeat and shuffle modes are kept in shared preferences and
 * pushed to both the playlist and the service. Context-menu actions open a track info dialog,
 * start downloads, or set a track as ringtone, notification or alarm sound after a two-step
 * permission flow.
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

import com.mivorio.dev731714.app796868.Playlist.RepeatMode;
import com.mivorio.dev731714.app796868.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for every control-bar button and the adapter's item-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and onCreateContextMenu
 * with a playlist position.
 */
public class Audio316201 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by all instances of the activity; isParentReachable asks it about the "material"
     * theme on every call.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    /**
     * Passed to StationNames.getName to build share text when no track text is available, both in
     * the share menu item and in the context-menu share action.
     */
    int stationIndex = -1;

    /**
     * Type (1 ringtone, 2 notification, 3 alarm, the same numbers as the context-menu groups) and
     * playlist position of a ringtone request waiting on a permission; -1 means none. Both are
     * always reset together after a grant, refusal or cancel.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Reread from PodcastPreferences on every onStart, so a change made on another screen is
     * picked up when this one returns.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * One toast is reused by showToast, so quickly toggling shuffle or repeat replaces the text of
     * the visible toast instead of queueing several.
     */
    private Toast toast = null;
    private int toolbarColor;

    /**
     * accentColor colours the active controls and tintColor the inactive shuffle and repeat
     * indicators; applyThemeColors replaces both starting values from onCreate and again from
     * onToolbarSwatchReady.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Evaluates to "audio_event": "Audio" lower-cased is "audio", then "_event" is appended.
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    // audio service fields
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested and cleared only in onStop; together with serviceBound it stops
     * onStart from issuing a second bind while the first connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Called on the main thread when a bind from onStart or playTrack completes; it reconciles
     * which playlist object the activity and the service hold, then fires any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // audioService can still come out null, so every step below checks it before use;
            // refreshPlaybackState also copes with null and then shows the idle state.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackState();

            // A service already paused on this playlist restarts the blinking elapsed time here,
            // because the Paused broadcast that normally starts it was sent before the receiver
            // existed.
            if ((audioService != null) && isPlayingCurrentPlaylist()
                && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // If the service already holds a non-empty playlist with the same id, its instance
            // replaces the activity's copy so both share one object with the service's current
            // index and state. If the service's list is empty or missing, the activity's list is
            // handed over instead. A non-empty service list with a different id is left untouched.
            if ((playlist != null) && (audioService != null))
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0))
                {
                    if (playlist.hasSameId(currentPlaylist))
                    {
                        // replace persisted playlist with one from service
                        playlist = currentPlaylist;

                        // Each place that hands this activity's playlist to the service sets
                        // playerType to 0, the same value sent as PLAYER_TYPE in the intents to
                        // the service.
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }
                else
                {
                    // service doesn't have a copy of the playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }

                // Auto-play only starts when it won't interrupt anything: the service is stopped,
                // or it is paused on a different playlist. Example: service paused on this same
                // playlist gives false, so a pending autoPlayTrack is dropped without playing.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                // A track index from the launching intent takes priority over the plain start
                // request; both flags are cleared whether or not playback started, so the request
                // fires once. refreshList applies the same rule if the playlist arrives after the
                // service.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackOnLoad = false;
                }
                else if (startPlaybackOnLoad)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    startPlaybackOnLoad = false;
                }
            }

            // The indicators are redrawn because the playlist may just have been replaced by the
            // service's instance.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so code
            // that tests audioService != null still reaches it.
            serviceBound = false;
        }
    };

    /**
     * Registered with the local broadcast manager in onStart and removed in onStop, so service
     * updates reach the controls only while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts for a playlist other than this one are dropped so a service playing
            // another screen's list doesn't move these controls.
            if (!isPlayingCurrentPlaylist())
                // wrong playlist
                return;

            String text;
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for a name that isn't a
                // PlaybackState and NullPointerException when the STATE extra is missing.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // A track is starting: the title comes from the service, the position resets
                    // to 0:00, the pause button shows and any paused blinking stops.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // seekBar is nulled in onStop, so the Stopped case looks it up again
                        // before resetting it to 0.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked only when it shows something other than no_track; a
                        // title already reading no_track stays. Example: "Song A" becomes "",
                        // no_track is left as is.
                        text = statusText;
                        if ((text != null) && !text.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    case Playing:
                        // refreshPlaybackState rereads the duration and position and, because the
                        // service is now playing, starts the one-second progress updater.
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // The blink timer toggles the elapsed time's visibility for as long as the
                        // player stays paused; Playing, Preparing and Stopped all stop it.
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }

                // all state changes result in an adapter update
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is used both as seek-bar progress and as the source of the
                // elapsed-time text, so it must be in the same units as the duration set as the
                // seek bar's max.
                if (seekBar != null)
                {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);

                    text = TimeFormatter.format(currentPosition);
                    setCurrentTimeText(text);
                }
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. When the service is stopped a real title
                // is blanked instead, matching the Stopped case, unless no_track is already shown.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null)
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                {
                    String currentText = statusText;
                    if ((currentText != null) && !currentText.equals(getString(R.string.no_track)))
                        text = "";
                }

                setTitleText(text);
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title line; a missing message leaves the current
                // title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTitleText(errorMessage);
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;

    // audio cache service fields
    private boolean cacheServiceBound;

    /**
     * Connection to the cache service; once bound, the adapter rows can show each track's cache
     * state and the cache records are checked against the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // The service is pointed at audio_cache.dat before this activity's own
            // Audio316201_cache.dat is merged into it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio316201_cache.dat");

            // the rows show the tracks' cache state
            if ((recyclerView != null) && (recyclerView.getAdapter() != null))
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            // A sync started before the binding found no cache service and did nothing, so it is
            // run again now that one is available.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheServiceBound stays true here, so onStop still unbinds the connection.
            audioCacheService = null;
            cacheBinding = null;
        }
    };
    private AudioCacheService audioCacheService;

    /**
     * Registered in onStart for STATUS_CHANGE, DOWNLOADED, DELETED and LOADED, and removed in
     * onStop.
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
            else if ((recyclerView != null) && (recyclerView.getAdapter() != null))
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService and
     * removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String operation = intent.getAction();
            if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(operation))
            {
            }
            else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(operation))
            {
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Receives results from Audio316201_PlaylistManager; the playlist itself comes from the static
     * getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio316201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced: the service gets the new list only if it
                // holds no playlist or one with the old list's id. Example: service playing
                // another screen's list gives false, so loading here doesn't change what plays.
                boolean syncService = (audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameId(playlist));

                // save current repeat and shuffle modes
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The modes read just above come from preferences first (see getRepeatMode), so
                // the loaded list takes the user's current choice rather than the one stored with
                // it; a null result leaves everything as it was.
                Playlist loadedPlaylist = Audio316201_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // restore repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track index and player state onto the new list
                    // before the adapter redraws, so the highlighted row matches what is playing.
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list, now carrying the restored modes, is handed back to the
                    // manager to be saved.
                    savePlaylist();

                    // Only a service that already held this list, or none, is switched to the new
                    // instance; the result of the check made before the swap is used.
                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // The Paused broadcast may have come before this list existed, so blinking is
                    // restarted here for a service paused on it.
                    refreshPlaybackState();
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.mivorio.dev731714.app796868.Audio316201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // playlist couldn't be loaded, so expand it again
                expandPlaylist();
            }
            else if ("com.mivorio.dev731714.app796868.Audio316201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as for a loaded list, except no save: expandPlaylist already asks the
                // manager to save after expanding.
                boolean syncService = (audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameId(playlist));

                // save current repeat and shuffle modes
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio316201_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // restore repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner stops even when no playlist came back, so a failed expansion doesn't
                // leave it spinning.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev731714.app796868.Audio316201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev731714.app796868.Audio316201.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name goes through PlaylistStatus.valueOf, which throws for an unknown
                // name; only ERROR_EXPANDING is acted on, by stopping the spinner.
                String operation = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (operation != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(operation);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Set by the service connection and cleared only in onDestroy; most methods test it for null
     * rather than checking serviceBound.
     */
    private AudioService audioService;
    /**
     * Created with the activity on the main thread, so runnables posted by the track info
     * callbacks run there, after the current dialog callback has returned.
     */
    private final Handler handler = new Handler();

    /**
     * Inflated by onCreateDialog for dialog 2 and filled again by onPrepareDialog each time that
     * dialog is shown.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog, filled by showTrackInfo and saved and restored with the
     * instance state so the dialog can be rebuilt after recreation; null or empty sections are
     * hidden.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while progress dialog 3 is up; null when no fetch is
     * running. A non-null value restored in onCreate means a fetch was cut short.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info fetch; cancelled by the progress dialog's cancel listener and in onDestroy,
     * and cleared when its result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Written by the info fetch callback and read by isNewUrl: a live stream whose last metadata
     * fetch failed is not fetched again. Saved under the "LastBad7Html" key.
     */
    volatile String lastFailedUrl;
    /**
     * Whether the playlist comes from a template through the playlist manager; decides saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh start not opened from the notification; cleared by whichever of the
     * service connection or refreshList first has both service and playlist.
     */
    private boolean startPlaybackOnLoad;

    /**
     * Set when state is retained for a configuration change and cleared on each pause.
     */
    private boolean configChangeRetained;

    // playlist-related fields
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is created, and when the refresh item was removed;
     * startRefreshSpinner falls back to startProgressWhenReady then.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu starts it and
     * clears the flag. Saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is meant to be showing; cleared by its OK button and cancel,
     * saved with the instance state.
     */
    boolean showingTrackInfo;

    /**
     * The list shown by the adapter; replaced by the service's instance on connection and by each
     * loaded or expanded list.
     */
    private Playlist playlist;
    private PlaylistLoadTask cacheBinding;

    // cache sync
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles the cache record of every track in the playlist with the files on disk and with
     * what the player is doing, off the main thread. onPostExecute redraws the list only if a
     * record changed. startCacheSync sets activity before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio316201 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The playlist is read once, so a replacement made on the main thread during the run
            // doesn't switch lists partway; size and items come from this one instance.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                // With caching disabled, every record marked downloaded fails the file check below
                // and is marked not completed.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloaderEnabled = CacheSettings.isDownloaderEnabled();
                AudioService playerService = activity.audioService;
                if (playerService != null)
                {
                    // get current playback details (if they're for the same playlist)
                    boolean isPlayingThisPlaylist = currentPlaylist.hasSameId(
                        playerService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(); isCurrentTrack
                    // is only acted on together with isPlayingThisPlaylist, so no track of this
                    // list is treated as current then.
                    AudioItem currentItem = (isPlayingThisPlaylist) ?
                        playerService.getCurrentItem() : AudioItem.empty();

                    int trackCount = currentPlaylist.size();
                    // isCancelled is checked on each track, so a cancel from startCacheSync or
                    // onStop ends the loop early; changes already made to records stay.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                    {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track == null)
                            continue;

                        String sourceUri = track.uri;
                        boolean isCurrentTrack = track.isSameTrack(currentItem);
                        if (activity.audioCacheService.containsItem(sourceUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(sourceUri);
                            // A record flagged downloaded keeps the flag only while caching is
                            // enabled and its file exists in the cache directory. Example: the
                            // user deleted the file, so the record is set not completed and the
                            // row redraws.
                            if (cacheItem.downloaded)
                            {
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    // local file has been removed or is inaccessible
                                    activity.audioCacheService.setCompleted(sourceUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED state without the downloaded flag is settled one
                                // way or the other: completed if the file is there, NONE if not;
                                // both count as a change.
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setCompleted(sourceUri, true);
                                else
                                    activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Tracks left QUEUED are handed to the downloader again, but only when
                            // the downloader is enabled and the track is cacheable and not a live
                            // stream.
                            if (downloaderEnabled && (state == CacheItem.CacheState.QUEUED))
                            {
                                // queued tracks are handed to the downloader again
                                if (track.isCacheable() && !track.trackType.isLiveStream())
                                {
                                    activity.audioCacheService.queueDownload(track.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING)
                                || (state == CacheItem.CacheState.STREAMING))
                            {
                                // A record still PLAYING or STREAMING for a track that is no
                                // longer the current one of the playing list is moved to STOPPED.
                                if (!isPlayingThisPlaylist || !isCurrentTrack)
                                {
                                    // this track was playing but isn't anymore
                                    activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // This step runs whether or not the cache had a record for the track, so
                        // the current track always gets a state matching the player.
                        if (isPlayingThisPlaylist && isCurrentTrack)
                        {
                            // make sure the current track is in the correct state
                            AudioCacheService service;
                            CacheItem.CacheState newState;
                            // Playing maps to STREAMING or PLAYING by how the service is reading
                            // the track, paused maps to PAUSED, and any other player state skips
                            // the track without a change.
                            if (playerService.isPlaying())
                            {
                                service = activity.audioCacheService;
                                newState = playerService.isStreaming()
                                    ? CacheItem.CacheState.STREAMING
                                    : CacheItem.CacheState.PLAYING;
                            }
                            else if (playerService.isPaused())
                            {
                                service = activity.audioCacheService;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            else
                                continue;

                            service.setStatus(sourceUri, newState);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a player service only the file checks run; play-state records are
                    // left as they are.
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                    {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track == null)
                            continue;

                        String sourceUri = track.uri;
                        if (activity.audioCacheService.containsItem(sourceUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(sourceUri);
                            if (cacheItem.downloaded)
                            {
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    // local cache file has been removed or is inaccessible
                                    activity.audioCacheService.setCompleted(sourceUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setCompleted(sourceUri, true);
                                else
                                    activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
            }

            // Boxed to Boolean here and cast back in onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled())
            {
                // The list is redrawn only when a record changed and the list still exists.
                if (changed && (activity.recyclerView != null))
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none; consumed by whichever of
     * onServiceConnected or refreshList first has both service and playlist.
     */
    private int autoPlayTrack = -1;

    // pinned controls
    private ImageButton playButton;
    /**
     * Looked up lazily and cached because updatePlayPauseButtons toggles them on every state
     * change.
     */
    private ImageButton pauseButton;

    // playback fields
    private SeekBar seekBar;
    /**
     * currentTimeView and totalTimeView stay cached for the activity's life; seekBar and titleView
     * are nulled in onStop and looked up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio316201_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * Class names of possible parent activities, from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asked on each call; the result comes from the shared themeChecker.
     */
    @Override
    protected boolean isParentReachable() { return themeChecker.check(this, "material"); }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores saved state and starts getting a playlist. If the manager is
     * idle, an expandable playlist is loaded from disk or expanded asynchronously, while a fixed
     * one is built here at once. If the manager is already busy, only the refresh state is
     * restored and its broadcast delivers the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all four receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio316201_activity_title);

        // see if there's a bottom media player control panel
        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        // Layouts without the stub get no control bar; every control lookup below is null-checked
        // for that case.
        if (placeholder != null)
        {
            placeholder.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of one set by
            // the stub.
            placeholder.setInflatedId(View.NO_ID);
            View mediaControls = placeholder.inflate();
            if (mediaControls == null)
                placeholder.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // The other buttons only need this activity as click listener, so they are not kept in
        // fields.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain R.id.recycler; the calls below use the view without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A restored non-null GettingTrackInfo item means a fetch was running when the activity
        // was destroyed; it then changes the load age below.
        boolean wasShowingReloadedTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            wasShowingReloadedTrackInfo = gettingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title is shown at once from saved state, so it doesn't wait for the service
            // connection.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // Without the extras, autoPlayTrack stays -1 and fromNotification false.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // if creating from scratch, get the audio service to start playing the current playlist
        startPlaybackOnLoad = ((savedInstanceState == null) && !fromNotification);
        // If the manager is already loading or expanding, no new request is sent; the result
        // arrives through PlaylistManagerReceiver.
        if (!Audio316201_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The playlist is expandable when the track type and track file resource arrays pass
            // Playlist.isExpandable; only then does a refresh item appear.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio316201_track_types, R.array.Audio316201_track_files);
            if (playlistExpandable)
            {
                // playlist template is available so create (or restore from disk) an expanded version
                needRefreshAction = true;
                // 86400000 ms is 24 hours; while the info dialog is up or a fetch was interrupted,
                // 0 is passed as the maximum age instead.
                loadPlaylist(((!showingTrackInfo) && !wasShowingReloadedTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // create a playlist that's already expanded
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The expander is filled from the same four resource arrays and template name that
                // expandPlaylist sends to the manager, but builds the list synchronously here.
                expander.templateName = "Audio316201/playlist_3";

                Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Audio316201_track_files,
                    R.array.Audio316201_track_titles, R.array.Audio316201_track_descriptions,
                    R.array.Audio316201_track_types);

                // The modes come from preferences first, so the new list starts with the user's
                // last choice.
                filledExpander.source = Playlist.Source.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.activityClassName = getClass().getName();
                playlist = filledExpander.build();
                // Creates the adapter, starts a cache sync and, if the service is already bound,
                // may start the pending auto-play.
                refreshList();
            }
        }
        else
        {
            // On recreation the saved playlistExpandable and needRefreshAction are kept; only a
            // fresh start works them out again.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio316201_track_types, R.array.Audio316201_track_files);
                needRefreshAction = playlistExpandable;
            }

            // playlist being created already. make sure refresh icon is spinning if necessary
            if (Audio316201_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad repeats this setup for the same ad container.
        AdManager.setupAds(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is read once at creation and kept in rotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            rotation = defaultDisplay.getRotation();

        // -1 makes applyThemeColors take its colours from the toolbar theme; the toolbar swatch
        // may later replace them.
        applyThemeColors(-1);
    }

    private int rotation = -1;

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.setupAds(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves dialog, title and refresh state for onCreate. The info dialog's scroll offset is taken
     * from the live dialog only while it is showing; otherwise the key is absent and onCreate
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // An absent key reads back as null in onCreate, which tells it no fetch was running.
        if (gettingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View viewToScroll = trackInfoView.findViewById(R.id.scrollview);
            if (viewToScroll != null)
            {
                trackInfoScrollY = viewToScroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog, id 3 the progress dialog shown while info is
     * fetched. Both are removed with removeDialog so the next showDialog builds them again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = LayoutInflater
                    .from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Clearing the flag here and on cancel stops a closed dialog from
                            // being reported as showing in onSaveInstanceState.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, clears the pending item and
                // removes dialog 3, so a later request builds and prepares a fresh one. Nothing
                // happens when no fetch is running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            Audio316201.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Case 2 fills the info dialog from the trackInfo fields; case 3 starts the fetch that fills
     * them, choosing a stream metadata, asset or stream task by track type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    // A null or empty title falls back to the track_has_no_title text, so the
                    // title line is never blank.
                    String title = trackInfoTitle;
                    TextView label = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                    if (label != null)
                        label.setText((title != null) && (title.length() > 0)
                            ? title : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows its heading, divider and text together only when its text
                    // is non-empty, and hides all three otherwise; album, year, stream status and
                    // description follow the same pattern.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied only when a description is shown.
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the text just set has been laid
                                // out; scrolling at once could be limited by the old content
                                // height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Taken as a final local so the listeners below keep this item even after
                // gettingTrackInfoItem is cleared.
                final AudioItem item = gettingTrackInfoItem;
                if (item != null)
                {
                    // A live stream is fetched only when its URL differs from lastFailedUrl;
                    // otherwise the dialog opens straight away with empty metadata. Example: a
                    // stream whose last fetch failed shows only its title and description next
                    // time.
                    if (item.trackType.isLiveStream())
                    {
                        String url = item.uri;
                        if (isNewUrl(url))
                        {
                            gettingTrackInfoItem = item;
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackInfoListener()
                            {
                                @Override
                                public void onTrackInfoUpdated(StreamMetadata trackInfo)
                                {
                                    // Only a null result or the shared empty instance counts as
                                    // failure and marks the URL; the dialog opens either way.
                                    if ((trackInfo == null) || (trackInfo == StreamMetadata.empty()))
                                        lastFailedUrl = item.uri;
                                    showTrackInfoDialog(item, trackInfo);
                                }
                            });
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{url});
                        }
                        else
                        {
                            showTrackInfoDialog(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        // Non-live tracks share one listener that simply opens the dialog with
                        // whatever metadata was found.
                        gettingTrackInfoItem = item;
                        final TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfoUpdated(StreamMetadata trackInfo)
                            {
                                showTrackInfoDialog(item, trackInfo);
                            }
                        };

                        // Asset tracks are opened relative to the playlist's folder when it is
                        // non-empty. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try
                            {
                                String assetFilePath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder))
                                    assetFilePath = folder + "/" + assetFilePath;

                                // openFd throws IOException when the asset can't be opened as a
                                // file descriptor, for example when it is missing.
                                AssetFileDescriptor descriptor = getAssets().openFd(assetFilePath);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            }
                            catch (IOException e)
                            {
                                // On failure the fetch state is cleared and the dialog is posted
                                // to the handler with empty metadata, so it still opens with the
                                // title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            showTrackInfoDialog(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Any other non-live track is read from its uri by StreamInfoTask.
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null)
                {
                    // With no pending item, as after a cancel, the progress dialog is removed on
                    // the next turn of the main loop rather than inside its own prepare call.
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }

                break;
        }
    }

    /**
     * StreamMetadata.empty() is compared by identity, so only that shared instance, or null,
     * counts as no metadata. A live stream's metadata gives the song and the server's status, a
     * file's gives its artist, album and year; the dialog hides the sections left empty.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata trackInfo)
    {
        boolean hasInfo = (trackInfo != null) && (trackInfo != StreamMetadata.empty());
        if (hasInfo && item.trackType.isLiveStream())
        {
            String separator = System.getProperty("line.separator");

            // Example: item title "Station" and song "Song" give "Station", a blank line, then
            // "Song"; without a song only the item title is used.
            if (trackInfo.getSongTitle().length() > 0)
                trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
            else
                trackInfoTitle = item.title;

            // Five lines: online or offline by a non-zero status, then current and unique
            // listeners, peak listeners, maximum listeners and bitrate, each formatted by its
            // string resource.
            trackInfoShoutcast = getString(
                (trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + separator + getString(R.string.metadata_current_listeners,
                trackInfo.currentListeners, trackInfo.uniqueListeners)
                + separator + getString(R.string.metadata_peak_listeners,
                trackInfo.peakListeners)
                + separator + getString(R.string.metadata_max_listeners,
                trackInfo.maxListeners)
                + separator + getString(R.string.metadata_bitrate,
                trackInfo.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Without metadata, artist, album and year become "", which onPrepareDialog hides; the
        // description always comes from the item.
        trackInfoArtist = hasInfo ? trackInfo.artist : "";
        trackInfoAlbum = hasInfo ? trackInfo.album : "";
        trackInfoYear = hasInfo ? trackInfo.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the fetch listeners and the asset failure path. The fetch state is cleared at
     * once, while the dialog swap is posted to the main thread: remove progress dialog 3, fill the
     * fields, then show dialog 2 scrolled to the top.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamMetadata trackInfo)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    showTrackInfo(item, trackInfo);
                    // New info always opens at the top; only a restored dialog uses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Example: lastFailedUrl "u1" gives true for "u2" and false for "u1"; a null url always gives
     * false.
     */
    private boolean isNewUrl(String url)
    {
        return (url != null) && !url.equals(lastFailedUrl);
    }

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync()
    {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // Must be set before execute because doInBackground reads the activity's fields through
        // it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * False when the cache service isn't bound or the name is null or empty; otherwise the name is
     * resolved inside the service's cache directory.
     */
    private boolean cachedFileExists(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    // takes over the service's current track position when the playlist was reloaded
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Runs only with both a service and a list; a service holding no playlist still receives
        // the new one at the end.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.verify();
                // When the service's list isn't equal to the activity's, it must share the new
                // list's id, or the method returns without touching the service or the new list.
                if (!serviceList.isEqualTo(playlist))
                {
                    if (!serviceList.hasSameId(newPlaylist))
                        return;

                    // try to get the track index (within the new playlist) of whatever's being played now
                    int trackIndex = serviceList.getCurrentIndex();
                    // The service's own index is trusted only if its item is the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by uri. Example: a track moved from index 3 to 5 is found at
                    // 5. A missing current item gives -1.
                    if ((trackIndex == -1)
                        || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // A -1 left here fails isValidIndex below, so the new list keeps its
                            // own current index.
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }

                    // adjust current playlist track index if the new playlist allows it
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // adjust new playlist state to match the playlist in the service
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Unless the method returned early, the service always ends up holding the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Builds the action bar menu: the share item is pinned or removed, and refresh is kept only
     * for an expandable playlist.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the item is always shown in the bar with the share icon; otherwise
        // it is removed.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // add refresh to the action bar if the playlist can come from a template
        if (needRefreshAction)
        {
            // The item is kept for startRefreshSpinner; a spin requested before the menu existed
            // starts here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass receives the inflater and menu for its own items.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always match the
     * current modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu shuffleMenuModes = shuffleMenu.getSubMenu();
            if (shuffleMenuModes != null)
            {
                ShuffleMode mode = getShuffleMode();
                MenuItem checkedModeItem = shuffleMenuModes.findItem((mode == ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedModeItem != null)
                    checkedModeItem.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu repeatMenuModes = repeatMenu.getSubMenu();
            if (repeatMenuModes != null)
            {
                RepeatMode mode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                int resId = R.id.repeat_mode_off;
                switch (mode)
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

                MenuItem checkedModeItem = repeatMenuModes.findItem(resId);
                if (checkedModeItem != null)
                    checkedModeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle entries leave result false, so the superclass also sees them; repeat entries count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            // setRepeatMode also updates the service, the indicator and the stored preference.
            case R.id.repeat_mode_off:
                result = playlist != null;
                if (result)
                    setRepeatMode(RepeatMode.OFF, null);
                break;
            case R.id.repeat_mode_all:
                result = playlist != null;
                if (result)
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                break;
            case R.id.repeat_mode_single:
                result = playlist != null;
                if (result)
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                break;
            // The stop command is sent as a service intent with the service's stop action; the
            // result is true even without a service.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                result = true;
                break;
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
            {
                // The list position is saved first so the scroll can be restored once the expanded
                // list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            // Share text: when the service has a prepared track, listening_to with the now-playing
            // title, plus the URL for a remote item. Otherwise the playlist's current track is
            // described by describeTrack. If still empty, listening_to with the station name.
            case R.id.share:
            {
                String songName = "";
                // Example: title "Song A" and a remote uri "u" give listening_to("Song A")
                // followed by " u"; a no_track title adds only the URL.
                if ((audioService != null) && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                        && !title.equals(getString(R.string.no_track)))
                    {
                        songName = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote()))
                    {
                        String url = currentItem.uri;
                        if (songName.length() > 0)
                            songName = songName + " ";
                        songName = songName + url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    songName = describeTrack(playlist.getCurrentItem());

                // An empty result falls back to the station name, so the shared text is never
                // empty.
                if (songName.length() == 0)
                    songName = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, songName);
                startActivity(sendIntent);

                result = true;
                break;
            }
            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Menu items carry the action as group id and the playlist position as item id, which
     * onContextItemSelected decodes. Nothing is added for a missing playlist or an invalid
     * position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            // Group 6, track info, is offered only when the position has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Ringtone also needs a phone radio, which hasPhoneRadio assumes when no TelephonyManager
        // is available.
        if (ringtoneAllowed && hasPhoneRadio())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * The item id is the playlist position and the group id the action; a -1 id goes to the
     * superclass. Each group checks its own preconditions; any handled group returns true, even
     * when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Example: group 4 with id 2 shares the track at position 2.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            // Groups 1 to 3 first need permission to write system settings (from API 23); granted,
            // they ask for storage permission, and only then is the sound set. The type goes
            // through the whole flow in pendingPermissionType.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            // Shares describeTrack's text for the selected track, falling back to the station
            // name; a missing item or playlist shows an error toast instead.
            case 4:
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            String description = describeTrack(selectedItem);
                            if (description.length() == 0)
                                description = getString(R.string.listening_to,
                                    StationNames.getName(this, stationIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Sets the item for progress dialog 3, whose onPrepareDialog starts the fetch.
            case 6:
                if (playlist == null)
                    return true;

                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null)
                {
                    gettingTrackInfoItem = selectedItem;
                    showDialog(3);
                }

                break;
            // Download then play: a play intent for this track, playlist and manager is wrapped in
            // a PendingIntent and handed to the cache service to fire when the download completes.
            // Live streams and non-cacheable tracks are skipped.
            case 11:
            {
                if (playlist == null)
                    return true;

                AudioItem trackItem = playlist.getItem(position);
                if ((trackItem != null) && trackItem.isCacheable() && !trackItem.trackType.isLiveStream())
                {
                    // Two separate request codes keep the play and reload PendingIntents from
                    // matching and replacing each other.
                    int requestCode = RequestCodes.next();

                    Playlist playlistRef = playlist;
                    String itemTitle = trackItem.title;

                    // The intent carries the track index, player type, playlist id when present,
                    // the manager's action prefix and a non-empty title.
                    Intent playIntent = new Intent(
                        "com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                    if (playlistRef != null)
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", playlistRef.id);
                    playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio316201_PlaylistManager.getActionPrefix());
                    if ((itemTitle != null) && !itemTitle.isEmpty())
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", itemTitle);

                    // A PendingIntent for loading Audio316201_playlist.json goes along too.
                    Intent reloadIntent = Audio316201_PlaylistManager.createLoadIntent(this,
                        "Audio316201_playlist.json");
                    playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));

                    PendingIntent autoPlayPendingIntent = PendingIntent
                        .getService(this, requestCode, playIntent, 0);

                    if (autoPlayPendingIntent != null)
                    {
                        // A bound cache service is called directly; otherwise the same download is
                        // requested with a service intent carrying the uri, the auto-play flag and
                        // the PendingIntent.
                        if (audioCacheService != null)
                        {
                            audioCacheService
                                .download(trackItem.uri, false, true, autoPlayPendingIntent);
                        }
                        else
                        {
                            Intent queueIntent = new Intent(
                                "com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", trackItem.uri);
                            queueIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                            queueIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT",
                                autoPlayPendingIntent);
                            startService(queueIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Download only: the bound service queues it directly, otherwise a DOWNLOAD intent
            // starts the service with auto-play off.
            case 12:
            {
                if (playlist == null)
                    return true;

                AudioItem trackItem = playlist.getItem(position);
                if ((trackItem != null) && trackItem.isCacheable() && !trackItem.trackType.isLiveStream())
                {
                    if (audioCacheService == null)
                    {
                        Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", trackItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                    else
                        audioCacheService.queueDownload(trackItem.uri);
                }

                break;
            }
            // Cancelling needs a bound cache service; without one the item is consumed and nothing
            // happens.
            case 13:
            {
                if ((playlist == null) || (audioCacheService == null))
                    return true;

                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null)
                    audioCacheService.cancelDownload(trackItem.uri);

                break;
            }
            // Groups 14 and 15 both play the track at the position.
            case 14:
            case 15:
            {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop apply only when the service is playing this playlist and the position
            // is its current track.
            case 16:
                if ((audioService != null) && (playlist != null)
                    && (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)))
                {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);

                    startService(new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)
                    && (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)))
                {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);

                    startService(new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart from the beginning: the current track of the playing list is sought to 0 and
            // its stored cache position reset. Any other track only has its stored position reset,
            // which needs the cache service. The list redraws when either happened.
            case 18:
            {
                boolean matchingPlaylist = false;
                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position))
                    {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        matchingPlaylist = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            matchingPlaylist = true;
                        }
                    }

                    if (matchingPlaylist)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deleting the cached file goes to the bound service, or else through a DELETE service
            // intent with the track's uri.
            case 19:
            {
                if (playlist == null)
                    return true;

                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null)
                {
                    if (audioCacheService == null)
                    {
                        Intent deleteIntent = new Intent(
                            "com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", trackItem.uri);
                        startService(deleteIntent);
                    }
                    else
                    {
                        audioCacheService.deleteCachedFile(trackItem.uri);
                    }
                }

                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group ends here, so the superclass never sees those items.
        return true;
    }

    /**
     * Builds "title (artist, album, year)", skipping empty parts, and appends the URI for remote
     * items. For example title "T", artist "A" and album "B" give "T (A, B)". With no title only
     * the URI is used. A non-empty result is wrapped in the listening_to string, and an empty one
     * is returned as "".
     */
    private String describeTrack(AudioItem item)
    {
        String itemText = "";
        if (item != null)
        {
            // A title is required for the artist, album and year part; without one only the uri is
            // used, with no metadata.
            itemText = item.title;
            if ((itemText != null) && (itemText.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Example: title "T" with only an album "B" gives "T (B)"; with none of the three
                // the parentheses are left out.
                if (hasArtist || hasAlbum || hasYear)
                {
                    itemText += " (";
                    if (hasArtist)
                    {
                        itemText += artist;
                        if (hasAlbum)
                            itemText += ", " + album;
                        if (hasYear)
                            itemText += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        itemText += album;
                        if (hasYear)
                            itemText += ", " + year;
                    }
                    else if (hasYear)
                        itemText += year;
                    itemText += ")";
                }

                // Remote items get their URL after a space.
                if (item.isRemote())
                {
                    String url = item.uri;
                    if (itemText.length() > 0)
                        itemText += " ";
                    itemText += url;
                }
            }
            else
            {
                // no title, just get the url
                itemText = item.uri;
                if ((itemText == null) || (itemText.length() <= 0))
                    itemText = "";
            }
        }

        // Example: title "T" without metadata, local, gives listening_to("T"); an item with no
        // title and no uri gives "".
        return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : "";
    }

    /**
     * Tapping a row plays it; playTrack needs the adapter and a bound service to do anything.
     */
    @Override
    public void onItemClick(int position)
    {
        // A negative position, such as a row no longer in the adapter, is ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Control-bar buttons: play and pause go to the service, previous and next to the service only
     * while it plays this playlist, and shuffle and repeat cycle the modes with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        // Play hands this playlist to the service first, then starts it at the playlist's current
        // index, or at 0 without a playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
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
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // When the service isn't playing this list, previous and next only move the list's own
            // current index and redraw; nothing starts playing.
            if (isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceTrigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
            switch (getRepeatMode())
            {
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
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * -1 in rgbSwatch means no toolbar colour, and the control bar keeps its background;
     * alphaSwatch is passed on, where -1 means take colours from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgbSwatch, int alphaSwatch)
    {
        if (rgbSwatch != -1)
        {
            toolbarColor = rgbSwatch;

            LinearLayout mediaBar = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaBar != null)
                mediaBar.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(alphaSwatch);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart: an EXPANDED status expands again
        // and SAVED loads from disk with a 24-hour (86400000 ms) maximum age.
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio316201_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Binds both services, registers the four receivers and shows the current playback state;
     * onStop undoes each step. The cache bind's result is kept in cacheServiceBound, so only a
     * successful bind is unbound later.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Read again on each start so a change made elsewhere applies when the screen returns.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // bind to the audio service
        if (!serviceBound && !serviceBinding)
        {
            // Set before bindService so a second onStart before the connection arrives doesn't
            // bind again.
            serviceBinding = true;

            // The START action and PLAYER_TYPE 0 identify this bind to the service.
            Intent serviceIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.START",
                null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // bind to the cache service
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
                null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // Each receiver is created only when null; onStop unregisters and nulls them, so every
        // start registers a fresh set.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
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

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio316201.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio316201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio316201.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio316201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio316201.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Cache broadcasts: LOADED starts a new cache sync, the others redraw the rows.
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Before the service connects this shows the idle state; the connection calls it again.
        refreshPlaybackState();
    }

    /**
     * The playlist goes to the manager through the static setter, not in the intent, and is set
     * before the service starts so the manager finds it.
     */
    private void savePlaylist()
    {
        // intent to save playlist state
        Intent intent = new Intent(
            "com.mivorio.dev731714.app796868.Audio316201.PlaylistManager.action.SAVE", null, this,
                Audio316201_PlaylistManager.class);
        intent.putExtra(
            "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio316201_playlist.json");

        // hand the playlist to the manager
        Audio316201_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache sync, unbinds both services, unregisters the receivers and drops views that are looked
     * up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Skipped while the manager is busy; otherwise the save could overlap an ongoing save or
        // expansion.
        if (playlistExpandable && !Audio316201_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelled so the background loop stops reading this activity once it is stopped.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending at stop is unbound too; serviceBinding is reset so onStart binds
        // again.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // A connection whose bind failed is never unbound, because cacheServiceBound holds
        // bindService's result.
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Nulled after unregistering so onStart registers a new receiver.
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

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // A null titleView also tells refreshPlaybackState to take the title from the service
        // again; nulling seekBar ends the progress updater loop.
        titleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a spin requested before stop doesn't resume on
        // the next menu creation.
        stopRefreshSpinner();
    }

    /**
     * The list position is saved on every pause, not only on stop, so a refresh or recreation can
     * restore it.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();
        configChangeRetained = false;
    }

    /**
     * Only records that state is being retained; the superclass supplies the returned object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChangeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Cancels a running info fetch and drops the service reference before the superclass tears the
     * activity down.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        // The blink timer is stopped so it doesn't toggle the time view of a destroyed activity.
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Points the adapter at the current playlist, attaches the cache service (which may still be
     * null), starts a cache sync and restores the scroll. With the service already bound, a
     * pending auto-play runs under the same rule as onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        // The first call creates the adapter with the audio_list_row_audio316201 row layout; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist,
                    R.layout.audio_list_row_audio316201));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        // A sync runs after every list change so the rows' cache states fit the new list.
        startCacheSync();

        // Uses the listIndex saved by saveListPosition, or row 0.
        restoreScrollPosition();

        if ((playlist != null) && (audioService != null))
        {
            boolean playThisList;
            // Playback starts only if the service is stopped or paused on another playlist, and
            // the request is cleared either way.
            if (autoPlayTrack >= 0)
            {
                playThisList = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !playThisList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                startPlaybackOnLoad = false;
            }
            else if (startPlaybackOnLoad)
            {
                playThisList = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !playThisList))
                    playTrack(0);
                startPlaybackOnLoad = false;
            }
        }
    }

    /**
     * Repeat and shuffle modes live in this named preferences file, apart from getPreferences,
     * which keeps the list position in a file named after the activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; the playlist, the service and then OFF are used only when no
     * preferences object is available.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode result = readSavedRepeatMode();
        if (result == null)
        {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = RepeatMode.OFF;
        }

        return result;
    }

    /**
     * A missing key reads as OFF; a stored name that isn't a RepeatMode makes valueOf throw.
     */
    private RepeatMode readSavedRepeatMode()
    {
        RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            result = RepeatMode.valueOf(modeName);
        }

        return result;
    }

    /**
     * Same order as getRepeatMode: the PLAYLIST_MODE preference, then the playlist, the service
     * and SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode result = readSavedShuffleMode();
        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    private ShuffleMode readSavedShuffleMode()
    {
        ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // A missing key reads as SEQUENTIAL; an unknown stored name makes valueOf throw.
            String modeName = prefs
                .getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            result = ShuffleMode.valueOf(modeName);
        }

        return result;
    }

    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls so the saved row is visible; with nothing saved the list starts at row 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the list scroll row and, with a playlist, its player state name and current track
     * index.
     */
    private void saveListPosition()
    {
        // save the current list location
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the mode on both the activity's and the service's lists, redraws the indicator, stores
     * the mode and shows the toast if one is given.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText)
    {
        // set playlist shuffle mode
        if (playlist != null)
        {
            // Turning shuffle on reorders the list at once; turning it off only changes the mode.
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // make sure the audio service has the same shuffle mode
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            // The service's list is shuffled separately only when it is a different object, so a
            // list shared with the activity isn't shuffled twice.
            if ((mode == ShuffleMode.SHUFFLE)
                && ((playlist == null) || !serviceList.isSameInstance(playlist)))
                serviceList.shuffle();
        }

        updateShuffleIndicator(mode);

        // The stored mode is what getShuffleMode returns from now on.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * SEQUENTIAL shows the shuffle icon in tintColor and SHUFFLE in accentColor.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the playlist, redraws the indicator, stores the mode and
     * shows the toast if one is given.
     */
    private void setRepeatMode(RepeatMode mode, String toastText)
    {
        // make sure the audio service has the same repeat mode
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // set playlist repeat mode
        if (playlist != null)
            playlist.repeatMode = mode;

        // The indicator and preference are updated even with no service and no playlist.
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * OFF shows the repeat icon in tintColor, ONE_TRACK the repeat-one icon in accentColor, and
     * ALL_TRACKS the repeat icon in accentColor.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Compares playlist ids, not objects, so a reloaded copy of the service's playlist still
     * counts as the one playing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && (playlist.hasSameId(audioService.getPlaylist()));
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        return result;
    }

    /**
     * Treated as present when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
     * radio.
     */
    private boolean hasPhoneRadio()
    {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null)
            result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return result;
    }

    /**
     * Null or empty text is ignored; the one toast is created on first use and reused.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * The request code is the pending type. 1 and 2 already equal RingtoneManager.TYPE_RINGTONE
     * and TYPE_NOTIFICATION, while 3 becomes 4, TYPE_ALARM.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only a first grant sets the sound; a refusal or empty result does nothing.
        switch (requestCode)
        {
            case 1:
                // ringtone
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingPermissionTrack, 1);
                break;
            case 2:
                // notification
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingPermissionTrack, 2);
                break;
            case 3:
                // alarm
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingPermissionTrack, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Request code 50 returns from the system write-settings screen. The permission is checked
     * again rather than trusting the result code; granted, the flow continues to the storage
     * permission with the saved type and track.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1))
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Stores the pending type and track and asks the user first; OK opens the write-settings
     * screen for this package with request code 50, while Cancel or dismissal clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int type, final int position)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            }
        );
    }

    /**
     * Stores the pending request. Without storage permission it asks, after a rationale dialog
     * when the system says one is needed, using the type as request code. With permission it sets
     * the sound right away and clears the pending request.
     */
    private void requestRingtonePermission(final int type, final int position)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            boolean needRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // After a rationale the request code is read from pendingPermissionType, which still
            // holds this type when the user taps OK.
            if (needRationale)
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat
                                        .requestPermissions(Audio316201.this, new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Types are mapped to RingtoneManager constants here; an unknown type sets nothing but
            // still clears the pending request.
            switch (type)
            {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog calls only the cancel listener.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * track is a playlist position and type a RingtoneManager constant. Each failed precondition
     * shows a toast naming the sound type: no external storage, invalid position, live stream, or
     * ringtone without a phone radio. Otherwise the item, folder and type go to
     * SetRingtoneService.
     */
    private void setRingtone(int track, int type)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSetTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null)
        {
            // An invalid position leaves item null, which leads to the could-not-get-item toast.
            if (playlist.isValidIndex(track))
                item = playlist.getItem(track);
            if (item != null)
            {
                if (item.trackType.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSetTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else if (!hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSetTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            // Any other value throws; setRingtone is only called with the three RingtoneManager
            // types.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; a not-loaded
     * result starts an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // intent to load playlist from disk cache
        Intent intent = new Intent(
            "com.mivorio.dev731714.app796868.Audio316201.PlaylistManager.action.LOAD", null, this,
                Audio316201_PlaylistManager.class);
        // The manager receives the maximum accepted age of the saved file in milliseconds.
        intent.putExtra(
            "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio316201_playlist.json");
        intent.putExtra(
            "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from its template and resource arrays, save it and
     * broadcast PLAYLIST_EXPANDED, and starts the refresh spinner until that result or an
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        // intent to expand the playlist from its template
        Intent intent = new Intent(
            "com.mivorio.dev731714.app796868.Audio316201.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio316201_PlaylistManager.class);

        // create an expander whose settings will be used when expanding the playlist template
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same template, source and modes as the synchronous build in onCreate, so both paths give
        // the same playlist settings.
        expander.templateName = "Audio316201/playlist_3";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        // The built expander result is handed to the manager through its static current playlist
        // before the service starts.
        Audio316201_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resource ids, not contents, go in the intent; the manager reads the arrays itself.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio316201_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio316201_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio316201_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio316201_track_types);

        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio316201_playlist.json");
        // Saving after expanding is why the PLAYLIST_EXPANDED handler doesn't save.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner is stopped by the PLAYLIST_EXPANDED and ERROR_EXPANDING broadcasts and in
        // onStop.
        startRefreshSpinner();
    }

    /**
     * The refresh item's action view shows progress while expanded; without a menu yet the request
     * is kept for onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view and cancels any spin still waiting for the menu.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Makes trackIndex the playlist's current track and tells the service to play it. Nothing is
     * sent unless the adapter has an item at that index and a service is bound.
     */
    private void playTrack(int trackIndex)
    {
        // set the current track against the playlist
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // look up the track through the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is checked through the adapter, so an index with no row sends nothing.
        AudioItem currentItem = (adapter != null)
            ? (AudioItem) adapter.getItem(trackIndex) : null;

        // The playlist is handed to the service first so the track index in the play intent refers
        // to this list.
        if ((currentItem != null) && (audioService != null))
        {
            // send playlist track index intent to change which track is playing
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Nulling titleView makes refreshPlaybackState take the new title from the service.
            titleView = null;
            // When not bound, the play intent is also used to bind, so the connection's callback
            // runs the rest of the setup.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackState();
        }
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service when it is playing
     * this playlist, and shows the idle state otherwise.
     */
    private void refreshPlaybackState()
    {
        // seekBar is looked up again each time because onStop nulls it; layouts without one get no
        // updates at all.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // Only a service on this playlist drives the controls; any other case resets them to 0:00
        // and no_track.
        if ((audioService != null) && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);
            // The seek bar's max is the service's duration, so progress values from the service
            // and from the user are in the same units.
            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when the title view isn't cached yet or
                // no real title is shown, so an error message set earlier stays.
                if ((titleView == null) || (statusText == null)
                    || statusText.equals(getString(R.string.no_track)))
                {
                    setTitleText(audioService.getNowPlayingText());
                }

                String text;
                int currentPosition = audioService.getCurrentPosition();
                // -1 means the position isn't known and is shown as 0:00.
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    text = TimeFormatter.format(currentPosition);
                }
                else
                {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);

                int totalTime = audioService.getDuration();
                // A duration of -1 is also shown as 0:00.
                text = (totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00";
                setTotalTimeText(text);

                // The updater is started only while playing; it reschedules itself every 1000 ms
                // until playback stops.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // The listener is set again on each refresh and acts only on user drags.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // A drag seeks only when the service is still on this playlist, but the
                    // elapsed time text follows the drag either way.
                    if (fromUser && (audioService != null))
                    {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        String text = TimeFormatter.format(progress);
                        setCurrentTimeText(text);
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
            });

            // The buttons follow the service's playing state at the time of the refresh.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // The idle state disables seeking, resets times and title, stops blinking and redraws
            // rows so no track shows as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTitleText(getString(R.string.no_track));

            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reschedules itself through the seek bar every 1000 ms while playing; it stops after the seek
     * bar is nulled in onStop or playback ends.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // A missing service or seek bar ends the loop without rescheduling.
            if ((audioService == null) || (seekBar == null))
                return;

            String text;
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1)
            {
                seekBar.setProgress(currentPosition);
                text = TimeFormatter.format(currentPosition);
            }
            else
            {
                // An unknown position (-1) is passed to the seek bar, which clamps it to 0, and
                // the text shows 0:00.
                seekBar.setProgress(currentPosition);
                text = "0:00";
            }
            setCurrentTimeText(text);

            // repost every second while playing
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }
    };

    /**
     * The last title text set, kept even when no title view exists; compared with no_track and
     * saved with the instance state.
     */
    String statusText;

    // pinned status stuff
    private void setTitleText(String text)
    {
        // The text is stored before the view lookup, so it survives layouts without a title view.
        statusText = text;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing is true and the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // A service playing another screen's playlist still shows the play button here.
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // blinking pause state timer
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick toggles the elapsed time between visible and invisible; blinkVisible flips
        // only while the time view exists.
        @Override
        public final void run() {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blinking and leaves the elapsed time visible; does nothing until the time view has
     * been looked up.
     */
    private void stopBlinking()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Which context-menu sound and share actions are offered and honoured, and whether the share
     * menu item is shown.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * The visibility the next blink tick applies; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Set in onCreate and used to register and unregister every receiver.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Works out accentColor and tintColor and applies them to the control bar. -1 means take the
     * control colour of the toolbar theme, and any other value becomes the accent directly.
     * tintColor is the theme's inactive variant of the accent, or the accent itself when there is
     * no toolbar theme.
     */
    private void applyThemeColors(int activeColor)
    {
        // With -1 and no toolbar theme, accentColor keeps its previous value.
        if (activeColor == -1)
        {
            int themeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                activeColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, themeId));
                accentColor = activeColor;
            }
        }
        else
            accentColor = activeColor;
        // Example: activeColor X and no toolbar theme give accent X and tint X, so the indicators
        // look the same in both modes.
        tintColor = accentColor;

        // With a toolbar theme, the inactive colour is derived from the accent in that theme's
        // context.
        int theme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
            tintColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, theme), accentColor);

        // Active controls (play, pause, previous, next) and both time texts and the title take
        // accentColor; the shuffle and repeat indicators take tintColor until their update methods
        // recolour them.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(accentColor);

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(accentColor);

        ImageView skipPrevButton = (ImageView) findViewById(R.id.prev);
        if (skipPrevButton != null)
            skipPrevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView skipNextButton = (ImageView) findViewById(R.id.next);
        if (skipNextButton != null)
            skipNextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(accentColor);
    }
}
