/*
 * Drives an audio playlist screen. It shows the tracks in a RecyclerView, sends play, pause, stop,
 * skip, shuffle and repeat to a bound AudioService as action intents, and updates its controls
 * from that service's local broadcasts. The playlist is either built at once from resource arrays
 * or loaded and expanded by Audio622021_PlaylistManager, which replies by broadcast and passes the
 * list through setLoadedPlaylist and getLoadedPlaylist. A second bound service, AudioCacheService,
 * keeps download records, and PlaylistCacheTask matches them against files on disk and the
 * player's state. onStart binds both services and registers the receivers and onStop undoes each
 * step, so the service fields are only usable between a connection arriving and the next stop.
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

public class Audio622021 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Background colour of the controls bar, set by onToolbarSwatchReady only when the swatch
     * supplies a primary colour other than -1.
     */
    private int toolbarColor;
    /**
     * Tint for play, pause, prev, next, the title and both time texts, and for shuffle and repeat
     * when they are on; applyToolbarTheme replaces this starting value from the toolbar theme or
     * the swatch's dark colour.
     */
    private int accentColor = -536870913;
    /**
     * Tint for shuffle and repeat when they are off; applyToolbarTheme derives it from accentColor
     * through the toolbar theme, or copies accentColor when no theme attribute resolves.
     */
    private int iconColor = -536870913;
    /**
     * Passed to StationNames.getName when a share has no track text; nothing in this class assigns
     * it after initialisation, so it stays -1.
     */
    int streamId = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Menu code of the ringtone kind waiting on a permission answer (1 ringtone, 2 notification, 3
     * alarm), or -1 for none; always set and cleared together with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop; bindRequested
     * covers the gap between calling bindService and the connection arriving, so onStart and
     * playTrack don't bind twice and onStop still unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag both adds its context menu entry and gates the action when the entry is chosen;
     * the ringtone entry also needs telephony, and nothing here sets any flag to false.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Keeps the share action in the toolbar when true; when false, onCreateOptionsMenu removes it
     * from the menu.
     */
    private boolean shareActionEnabled = true;
    /** The text shown as the current track title. */
    private String statusText;
    /**
     * One instance shared by every Audio622021, used only by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * The current playlist.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in playlistConnection and cleared in onDestroy; every use checks it
     * for null because the connection arrives asynchronously after onStart.
     */
    private AudioService audioService;
    private PlaylistLoadTask pendingLoader;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService from onStart, so a failed bind is retried on the next start
     * and onStop only unbinds after a bind that succeeded.
     */
    private boolean cacheBound;
    /**
     * At most one sync task runs: startCacheSync cancels the previous one before starting another,
     * and onStop cancels the current one.
     */
    private PlaylistCacheTask cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Blink phase of the current-time text; the BlinkTimer callback applies this value and then
     * flips it.
     */
    private boolean timeVisible = false;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;
    /**
     * True only on a fresh creation that wasn't opened from a notification; refreshList or the
     * service connection consume it once both the playlist and the service exist.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1; it takes precedence over
     * autoPlayOnStart and is reset to -1 after one attempt, whether or not playback started.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the resource arrays call for the playlist manager; only then does onStop save the
     * playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh action in the options menu; it is saved with the instance state so a
     * recreated activity shows the same menu.
     */
    private boolean refreshNeeded;
    private Toast toast = null;
    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers a request to expand the refresh action that arrived before the menu existed;
     * onCreateOptionsMenu honours it, and it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Bound to the thread that creates the activity, so runnables posted here from track-info
     * callbacks touch dialogs and fields on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Ids for the managed-dialog calls showDialog and removeDialog; onCreateDialog builds each
     * dialog and onPrepareDialog fills or starts it.
     */
    private final static int DIALOG_TRACKINFO = 2;
    private final static int DIALOG_GET_TRACKINFO_PROGRESS = 3;

    /**
     * Inflated each time the track-info dialog is created; onPrepareDialog fills its child views
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track whose info is being fetched.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running track-info fetch, or null; the progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask currentTask;

    /**
     * Brings the cache status of the playlist items in line with the cached files and the player.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
         * both services through it on the worker thread.
         */
        Audio622021 activity;

        @Override
        protected Boolean doInBackground(Void... ignored) {
            // Becomes TRUE whenever a cache record is changed, which makes onPostExecute redraw
            // the list.
            Boolean ret = Boolean.FALSE;
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // keepExisting feeds isEffectivelyCached; queueEnabled decides whether records
                // still marked QUEUED are handed back to the downloader.
                boolean keepExisting = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isDownloaderEnabled();
                // Ensure that the icons and status all match.
                AudioService playerService = activity.audioService;
                if (playerService != null) {
                    String url;
                    boolean sameUrl;
                    // The current track is taken only when the player holds a playlist with the
                    // same id; otherwise each item is compared with AudioItem.empty().
                    boolean sameList = currentPlaylist.hasSameId(playerService.getPlaylist());

                    AudioItem currentTrack = sameList ? playerService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // isCancelled is checked before each item, so a newer sync started by
                    // startCacheSync stops this one between items rather than after the whole
                    // list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) continue;
                        url = item.uri;
                        sameUrl = item.isSameTrack(currentTrack);
                        // Only URLs the cache service already has records for are reconciled;
                        // other items are skipped.
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A record marked downloaded is demoted when the file can't be kept.
                            // For example, with caching disabled keepExisting is false,
                            // isEffectivelyCached returns false, and setCompleted(url, false)
                            // runs.
                            if (cacheItem.downloaded) {
                                if (!isEffectivelyCached(keepExisting, cacheItem)) {
                                    // The file doesn't exist, so turn off keep.
                                    activity.audioCacheService.setCompleted(url, false);
                                    ret = Boolean.TRUE;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Not keeping the file, and it's downloaded.
                                if (isEffectivelyCached(keepExisting, cacheItem)) {
                                    activity.audioCacheService.setCompleted(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                ret = Boolean.TRUE;
                            }
                            // The state read here is taken from the cacheItem object fetched
                            // above.
                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED record is queued again only when downloading is enabled and
                            // the track is cacheable and not a live stream; this doesn't count as
                            // a change needing a redraw.
                            if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            // Marked as playing, but it is not the current track of this playlist.
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!sameList || !sameUrl)) {
                                // For example, after the player moved to another playlist, a
                                // PLAYING mark left on this list's item becomes STOPPED.
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                ret = Boolean.TRUE;
                            }
                        }
                        // Make sure that the current state of the item matches the cache status icon
                        if (sameList && sameUrl) {
                            // Playing takes precedence over paused: streaming playback is marked
                            // STREAMING and file playback PLAYING, while a stopped player leaves
                            // the record unchanged.
                            if (playerService.isPlaying()) {
                                if (playerService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                ret = Boolean.TRUE;
                            } else if (playerService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                ret = Boolean.TRUE;
                            }
                        }
                    }
                } else {
                    // With no bound player only the file checks run; PLAYING and STREAMING marks
                    // are left as they are because there is no player state to compare them with.
                    String url;
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) continue;
                        url = item.uri;
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                if (!isEffectivelyCached(keepExisting, cacheItem)) {
                                    // The file doesn't exist, so turn off keep.
                                    activity.audioCacheService.setCompleted(url, false);
                                    ret = Boolean.TRUE;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Not keeping the file, and it's downloaded.
                                if (isEffectivelyCached(keepExisting, cacheItem)) {
                                    activity.audioCacheService.setCompleted(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                ret = Boolean.TRUE;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return ret;
        }

        /**
         * Whether this item is or effectively is cached.
         * @param keepExisting default/current keep cached settings.
         * @param cacheItem item to check
         * @return true if policy says it is allowed in cache and file exists.
         */
        private boolean isEffectivelyCached(boolean keepExisting, CacheItem cacheItem) {
            boolean ret;
            // All four conditions must hold before the disk is checked; a null or empty fileName,
            // or a missing cache service, counts as not cached.
            if (keepExisting && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                // The name is resolved inside the cache service's directory, so a record stores
                // just the file name.
                File file = new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName);
                ret = file.exists();
            } else {
                ret = false;
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean needRefresh) {
            // A cancelled task never redraws, so a sync that was replaced can't refresh over the
            // newer one; needRefresh is never null because doInBackground returns a boxed
            // constant.
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // audioService may be null after this line; updatePlaybackUi, getShuffleMode and
            // getRepeatMode handle that, and the checks below guard the remaining steps.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused player on this playlist makes the time text blink, the same as when a
            // Paused broadcast arrives.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // Hands the playlist over: a service with no playlist or an empty one takes the local
            // list, a service holding a list with the same id is kept and the local field and
            // adapter switch to its instance, and a service holding another playlist is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    // The service doesn't have a playlist yet. Give it ours.
                    audioService.setPlaylist(Audio622021.this.playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                } else if (Audio622021.this.playlist.hasSameId(playlist)) {
                    // Use the service's copy of the same playlist.
                    Audio622021.this.playlist = playlist;
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Start playing, if specified by the intent, following the same state check as
                // refreshList.
                boolean samePlaylist = Audio622021.this.playlist.hasSameId(audioService.getPlaylist());
                // Autoplay only starts when the service is stopped, or paused on another playlist.
                // For example, if it is paused on playlist X and this screen shows Y, canPlay is
                // true; if it is paused on Y, it stays false so the paused track isn't restarted.
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                // Both flags are consumed here, so refreshList won't autoplay a second time when
                // the playlist arrives later.
                if (autoPlayTrack >= 0) {
                    if (canPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart){
                    if (canPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService keeps its last value; bindRequested stays true, so onStop still
            // unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The service is used straight away with no null check.
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio622021_cache.dat");

            // the rows show the tracks' cache state
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheBound stays true, so onStop still unbinds; every cache action elsewhere checks
            // audioCacheService for null and falls back to starting the service with an intent.
            audioCacheService = null;
            pendingLoader = null;
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Toggles the current-time text between visible and invisible on each tick; stopTimeBlink
     * stops the timer and then forces the text visible so it is never left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Polls the service position and reposts itself on the seek bar every 1000 ms only while the
     * service is playing, so polling ends on its own after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means none is available; the bar is given -1 and the text
                    // shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622021_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the answer comes back to
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * an expansion. maxMilliseconds is passed on as the maximum-age extra; callers pass 24 hours
     * (86,400,000 ms) or 0.
     */
    private void loadPlaylist(long maxMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622021.PlaylistManager.action.LOAD", null,
                this, Audio622021_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622021_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMilliseconds);
        startService(intent);
    }

    /**
     * Shows the current playlist in the list, creating the adapter once and later only swapping
     * its playlist. It then restarts the cache sync, scrolls to the saved position and attempts a
     * pending autoplay, under the same canPlay rule as the service connection.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter gets this activity as its click and context-menu listener, so row taps reach
        // onItemClick and long presses reach onCreateContextMenu.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622021);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        startCacheSync();
        restoreListPosition();
        // Autoplay needs both the playlist and the service; whichever of this method and
        // onServiceConnected finds both first performs it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay pending it returns early, so the flag reset below runs only
                // after an autoplay attempt.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE; the list position is kept separately in the activity's
     * own getPreferences file.
     */
    private SharedPreferences getPreferencesStore() {
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode retVal = null;
        SharedPreferences settings = getPreferencesStore();
        if (settings != null) {
            // A missing key gives OFF; a stored name that isn't an enum constant makes valueOf
            // throw IllegalArgumentException.
            retVal = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return retVal;
    }

    /**
     * The stored preference wins. The playlist, then the service, then OFF are used only when
     * loadRepeatMode returns null, which happens only when no preferences object is obtained.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode retVal = loadRepeatMode();
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.repeatMode;
            } else if (audioService != null) {
                retVal = audioService.getRepeatMode();
            } else {
                retVal = Playlist.RepeatMode.OFF;
            }
        }
        return retVal;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode retVal = null;
        SharedPreferences settings = getPreferencesStore();
        if (settings != null) {
            // A missing key gives SEQUENTIAL; the fallback in getShuffleMode follows the same
            // order as getRepeatMode.
            retVal = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return retVal;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retVal = loadShuffleMode();
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.shuffleMode;
            } else if (audioService != null) {
                retVal = audioService.getShuffleMode();
            } else {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retVal;
    }

    /**
     * Scrolls to the first fully visible row stored by saveListPosition, or 0; refreshList calls
     * it so a reload keeps the user's place.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int savedListIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }
    }

    /**
     * Runs on pause and before a refresh; also records the playlist's player state name and
     * current index next to the list position.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as when no row is fully visible or the list is empty, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes to disk synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The seek bar is looked up again when missing because onStop clears the field.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True whenever the service holds a playlist with this playlist's id, whether that playlist is
     * playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.hasSameId(audioService.getPlaylist());
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    /**
     * Settings.System.canWrite reports whether this app may modify system settings; below API 23
     * the check doesn't exist and true is returned.
     */
    private boolean canWriteSettings() {
        boolean retVal;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        } else {
            retVal = true;
        }
        return retVal;
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no telephony; when no TelephonyManager is available,
     * the method assumes telephony exists.
     */
    private boolean hasTelephony() {
        boolean retVal;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            retVal = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            retVal = true;
        }
        return retVal;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The timer is only stopped once currentTimeView has been looked up; setCurrentTime assigns
     * that field lazily.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * type must be a RingtoneManager type, because getRingtoneTypeLabel throws for anything else.
     * The method checks storage, playlist, index, live stream and telephony in turn, shows a long
     * toast for the first failure, and otherwise hands the work to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            // No point in setting ringtone on a device without telephony.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The item, the playlist's folder and the RingtoneManager type go to
                        // SetRingtoneService as extras.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * type is the menu code 1, 2 or 3, not a RingtoneManager constant, and it doubles as the
     * permission request code so onRequestPermissionsResult can map the answer back. With storage
     * permission already granted it maps 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
     * TYPE_ALARM at once.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the request waits for OK in a confirm
            // dialog; Cancel reaches the same listener as BUTTON_NEGATIVE and, like dismissing the
            // dialog, clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio622021.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // The request code is the menu code, so the answer arrives in
                // onRequestPermissionsResult as 1, 2 or 3.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending pair was only needed while waiting for an answer, so it is cleared once
            // the action has run.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends the user to the system write-settings screen for this package with request code 50.
     * onActivityResult checks canWriteSettings again and replays setRingtoneWithPermission with
     * the stored pair, which may then still ask for storage permission.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A single Toast is reused, so a new message replaces the one showing instead of queueing
     * behind it; null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio622021.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneWithPermission and rely on pendingTrackIndex still
        // holding the track chosen then; an empty grantResults, as after a cancelled request, does
        // nothing. Other codes go to the superclass.
        switch (requestCode) {
            // If request is cancelled, the result arrays are empty.
            case 1 :
                if (grantResults.length > 0 &&
                       grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2 :
                if (grantResults.length > 0 &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3 :
                if (grantResults.length > 0 &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is cleared whatever the outcome, including for codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen; both pending values must still be set, and a -1 in
        // either means the request was abandoned while the screen was open.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks the seek bar up again each time because onStop clears the field. When the service
     * holds this playlist it enables seeking, shows the duration and position and starts polling
     * if playing; otherwise it resets every control to idle, stops the blink and redraws the rows.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar's max is the service duration, so seek bar progress and seekTo values use
            // the same units as getCurrentPosition.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Show the actual track title instead of a missing or "no track" title.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    // Starts the polling loop; progressRunnable stops reposting once the service
                    // is no longer playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while the service still holds this
                // playlist; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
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
                stopTimeBlink();
                // recyclerView is used without a null check here; onCreate assigns it before
                // onStart or a service connection can call this.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when the caller reports playing
     * and the service holds this playlist, otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with accentColor; SEQUENTIAL and any other
     * value reset the shuffle drawable and tint it with iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown values use the plain repeat drawable in iconColor; ONE_TRACK uses the
     * repeat-one drawable and ALL_TRACKS the plain one, both tinted with accentColor by the last
     * filter call.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist, then updates the
     * icon, stores the mode name under PLAYLIST_MODE and shows the toast if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This local shadows the field; below, this.playlist means the activity's list and
        // playlist means the service's list.
        Playlist playlist = null;
        if (audioService != null) playlist = audioService.getPlaylist();
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Don't re-shuffle if the service's playlist is the local playlist itself.
                boolean alreadyShuffled = this.playlist != null && playlist.isSameInstance(this.playlist);
                if (!alreadyShuffled) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences settings = getPreferencesStore();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Unlike shuffle, the repeat mode is given to the service through setRepeatMode rather than
     * written into its playlist; it is then stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getPreferencesStore();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Both buttons share okListener, which tells them apart by the which argument; pressing back
     * or touching outside calls cancelListener instead.
     */
    private void showConfirmDialog(String questionText,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio622021.this)
                .setMessage(questionText)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Hands the newly loaded playlist to the service, keeping its current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // When the service already holds a list equal to the local one, the current index
                // is not remapped and only the player state and playlist are handed over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing a different playlist is left untouched: the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service's own index is reused when it still points at the service's
                    // current item; otherwise the item is searched for in the new list, first as
                    // an item, then by URI. For example, index 3 pointing at the playing item
                    // makes the new list's current index 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new list before the service
                // takes it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Menu.FIRST is 1, so the entries below use groups 1, 2, 3, 4 and 6, matching the cases in
        // onContextItemSelected; every entry's item id is the row position.
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local playlist to the service and starts it at the playlist's current
            // index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, skipping goes through the service;
                // otherwise only the local current index moves and the rows redraw, without
                // starting playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle; getShuffleMode reads the stored
                // preference, so the toggle follows what was last saved.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the repeat mode one step along the cycle OFF, ONE_TRACK,
                // ALL_TRACKS, OFF, with a toast naming the new mode.
                switch (getRepeatMode()) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id selects the action and the item id carries the row position; position -1
        // and unknown groups go to the superclass.
        boolean ret = true;
        int idx = item.getGroupId();
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int playerType = 0;
        // Only some selections are reported as events.
        boolean trackEvent = false;

        switch (idx) {
            // For groups 1 to 3, a missing write-settings grant sends the user to the settings
            // screen first; otherwise the storage permission check in setRingtoneWithPermission
            // comes next.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Shares the row's listening-to text as plain text, falling back to the station
                // name when the item gives no text.
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String listeningTo = getListeningToText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        StationNames.getName(this, streamId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
            case 6:
                // Stores the track and opens the progress dialog; onPrepareDialog then starts the
                // fetch that fits the track's kind.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        gettingTrackInfo = track;
                        showDialog(DIALOG_GET_TRACKINFO_PROGRESS);
                    }
                }
                break;
            case 11: {
                // Downloads a cacheable, non-live track and plays it when done. A PLAY
                // PendingIntent for AudioService, carrying the index, playlist id, title and a
                // PendingIntent that reloads the playlist, is given to the cache service directly,
                // or inside a DOWNLOAD intent when the service isn't bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Intent play = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                        play.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
                        play.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", playerType);
                        if (playlist != null) {
                            play.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", playlist.id);
                        }
                        play.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio622021_PlaylistManager.getActionPrefix());
                        String title = audioItem.title;
                        if (title != null && !title.isEmpty()) {
                            play.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                        }
                        // Pass a load intent, so the service can reload the playlist.
                        Intent load = Audio622021_PlaylistManager.createLoadIntent(this, "Audio622021_playlist.json");
                        // Each PendingIntent gets its own code from RequestCodes.next.
                        PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), load, 0);
                        play.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, play, 0);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent download = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", playIntent);
                                startService(download);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Queues a download without autoplay; when the cache service isn't bound, it
                // starts that service with a DOWNLOAD intent whose AUTOPLAY extra is false.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent download = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            startService(download);
                        } else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Both groups play the row, the same as a tap, and are reported as events.
                playTrack(position);
                trackEvent = true;
                break;
            }
            case 16: {
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds; they also turn off auto-resume on the service.
                if (audioService != null && playlist != null &&
                        playlist.hasSameId(audioService.getPlaylist()) &&
                        playlist.isCurrent(position)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null &&
                        playlist.hasSameId(audioService.getPlaylist()) &&
                        playlist.isCurrent(position)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case 18: {
                // Rewinds to the start. When the row is the service's current track it seeks to 0
                // and clears the saved position; for any other row it only clears the saved
                // position, which needs the bound cache service. The rows are redrawn only if
                // something changed.
                if (audioService != null && playlist != null) {
                    boolean setData = false;
                    if (playlist.hasSameId(audioService.getPlaylist()) &&
                            playlist.isCurrent(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        setData = true;
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        setData = true;
                    }
                    if (setData) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {
                // Deletes the cached file directly through the bound service, or through a DELETE
                // intent when it isn't bound.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        if (audioCacheService == null) {
                            Intent delete = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selected.uri);
                            startService(delete);
                        } else {
                            audioCacheService.deleteCachedFile(selected.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return ret;
    }

    /**
     * Sets the local current index and, when the adapter has an item at that position and the
     * service exists, hands the whole local playlist to the service and starts PLAY at that index.
     * Without a service nothing plays; the same play intent is reused to bind when not yet bound.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) ((PlaylistAdapter)adapter).getItem(track) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // Ensure that the service and local play lists are the same.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio622021.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", track);
                startService(intent);
                // trackTitleView is cleared so the next setTrackTitle looks the view up again.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing; updatePlaybackUi and the Stopped
     * handling compare it with the no_track string.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager types; anything else throws IllegalArgumentException,
     * including the menu codes 1 to 3 used by setRingtoneWithPermission.
     */
    private String getRingtoneTypeLabel(int type) {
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
        return getString(res);
    }

    /**
     * Builds an empty playlist with the current modes, stores it in the manager with
     * setLoadedPlaylist, and asks the manager to fill it from the four resource arrays and save
     * it; completion arrives as PLAYLIST_EXPANDED. The refresh action stays expanded until
     * hideRefreshItem runs.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.mivorio.dev731714.app796868.Audio622021.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio622021_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.templateName = "Audio622021/playlist_57";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The playlist is stored before the EXPAND request is sent.
        Audio622021_PlaylistManager.setLoadedPlaylist(builder.build());
        expand.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622021_track_files);
        expand.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622021_track_titles);
        expand.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622021_track_descriptions);
        expand.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622021_track_types);
        expand.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622021_playlist.json");
        expand.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        showRefreshItem();
    }

    /**
     * If the options menu isn't built yet, the request is kept in startProgressWhenReady and
     * onCreateOptionsMenu expands the action later.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a later menu build won't expand the action.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Hands the current playlist to the manager through setLoadedPlaylist and asks it to write the
     * JSON file; the manager replies with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.mivorio.dev731714.app796868.Audio622021.PlaylistManager.action.SAVE", null,
                this, Audio622021_PlaylistManager.class);
        save.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622021_playlist.json");
        Audio622021_PlaylistManager.setLoadedPlaylist(playlist);
        startService(save);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio622021_activity_title);
        ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
        if (audioControls != null) {
            audioControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of being given
            // the stub's inflated id.
            audioControls.setInflatedId(View.NO_ID);
            View view = audioControls.inflate();
            if (view == null) {
                audioControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // The activity listens to the six controls, and onClick dispatches by view id.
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
        // Used without a null check, so the audio_main layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACKINFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_BADHTML);
            gettingTrackInfo = savedInstanceState.getParcelable(KEY_GETTING_TRACKINFO);
            // A fetch that was still running at destruction counts as showing info, so the
            // playlist load below uses a maximum age of 0.
            if (gettingTrackInfo != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACKINFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_REFRESH_ICON_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The extra is read only on a fresh start, so a recreated activity doesn't autoplay
            // again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AutoPlayTrackName, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // When the manager is already loading, no new load starts; refreshNeeded is recomputed
        // only on a fresh start, and the refresh action expands if an expansion is running.
        if (!Audio622021_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio622021_track_types, R.array.Audio622021_track_files);
            // An expandable playlist is loaded by the playlist manager; otherwise it is built right away.
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24 * 60 * 60000 = 86,400,000 ms.
                long maxAge = showingTrackInfo ? 0L : 24 * 60 * 60000L; // 24 hours
                loadPlaylist(maxAge);
            } else {
                // A list that doesn't need expanding is built from the four resource arrays on the
                // UI thread and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.templateName = "Audio622021/playlist_57";
                builder = builder.fromResources(this,
                        R.array.Audio622021_track_files, R.array.Audio622021_track_titles,
                        R.array.Audio622021_track_descriptions, R.array.Audio622021_track_types);
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio622021_track_types, R.array.Audio622021_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio622021_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Makes the volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, contentLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // -1 makes applyToolbarTheme take its colours from the toolbar theme until a swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // OK and cancel both clear showingTrackInfo, so a later recreation won't reopen the
            // dialog.
            case DIALOG_TRACKINFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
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
            case DIALOG_GET_TRACKINFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the fetch and removes the dialog only when a task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GET_TRACKINFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACKINFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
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
                        // Restore the scroll position of the dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The description is the last section, so returning here after scheduling
                        // the scroll skips nothing.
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
            }
        } else if (id == DIALOG_GET_TRACKINFO_PROGRESS) {
            // Live streams use ShoutcastInfoTask, assets AssetInfoTask and other tracks
            // StreamInfoTask; each result goes to showTrackInfo on the UI thread.
            final AudioItem track = gettingTrackInfo;
            if (track != null) {
                if (track.trackType.isLiveStream()) {
                    // A live stream whose URL last gave bad HTML isn't fetched again; the info
                    // dialog opens at once with empty metadata.
                    if (isNewHtml(track.uri)) {
                        gettingTrackInfo = track;
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new TrackInfoListener() {
                            @Override
                            public void onTrackInfoUpdated(StreamMetadata info) {
                                showTrackInfo(track, info);
                            }
                        });
                        currentTask = streamTask;
                        streamTask.execute(track.uri);
                        return;
                    }
                    showTrackInfo(track, StreamMetadata.empty());
                    return;
                }
                gettingTrackInfo = track;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfoUpdated(StreamMetadata info) {
                        showTrackInfo(track, info);
                    }
                };
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    currentTask = assetTask;
                    try {
                        String url = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                        // or empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACKINFO_PROGRESS);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask mediaTask = new StreamInfoTask(listener);
                currentTask = mediaTask;
                mediaTask.execute(track.uri);
                return;
            }
            // Without a stored track, as when the fetch was cleared before the dialog was
            // prepared, the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACKINFO_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, contentLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Keeps the share item always shown as an action with the share icon.
        if (shareActionEnabled) {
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

        // The refresh item is kept only when a refresh is possible; a deferred expand request is
        // honoured now that the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem itemToSelect = submenu.findItem(id);
                if (itemToSelect != null) {
                    itemToSelect.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem itemToSelect = submenu.findItem(id);
                if (itemToSelect != null) {
                    itemToSelect.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        int id = item.getItemId();

        switch (id) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;
            case R.id.refresh:
                // The position is saved before expanding, so restoreListPosition in refreshList
                // returns there after the rebuild.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                ret = true;
                break;
            case R.id.share:
                // Text comes from the service's now-playing title plus the stream URI for remote
                // items; without a prepared service it comes from the playlist's current item;
                // with neither, the station name is used.
                String listeningTo = "";
                // First, try to get text from the service.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }
                    // If it is a stream, append the URL.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) listeningTo += " ";
                        listeningTo += currentItem.uri;
                    }
                } else {
                    // No current audio service track. Get it from the playlist.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningTo = getListeningToText(playlist.getCurrentItem());
                    }
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            StationNames.getName(this, streamId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                ret = true;
                break;
            case R.id.goto_current_track:
                // Always shows the no-current-track toast.
                Toast.makeText(Audio622021.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio622021.this, audioService.getClass());
                    startService(intent);
                }
                ret = true;
                break;
        }
        ret = ret || super.onOptionsItemSelected(item);

        return ret;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio622021_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60000L); // 24 hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACKINFO, gettingTrackInfo);
        }
        savedInstanceState.putString(KEY_BADHTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACKINFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(KEY_TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACKINFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACKINFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACKINFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACKINFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACKINFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_REFRESH_ICON_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH, refreshNeeded);
        savedInstanceState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlaybackMode(this);

        // bindRequested stays set until onStop, so a second start before the connection arrives
        // doesn't bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        // To communicate with the receiver(s)
        if (audioReceiver == null) {
            IntentFilter bcFilter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            bcFilter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            bcFilter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            bcFilter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            bcFilter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            bcFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, bcFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter rtFilter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            rtFilter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            rtFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, rtFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter plFilter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622021.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.mivorio.dev731714.app796868.Audio622021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.mivorio.dev731714.app796868.Audio622021.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.mivorio.dev731714.app796868.Audio622021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.mivorio.dev731714.app796868.Audio622021.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, plFilter);
            }
        }
        // bind to the cache service
        if (!cacheBound) {
            // The bind result is stored, so a failed bind is tried again on the next onStart.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio622021_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The view fields are cleared so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int darkColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(darkColor);
    }

    /**
     * With darkColor -1 the accent comes from the toolbar theme's control colour, and stays
     * unchanged if no theme resolves; otherwise darkColor becomes the accent. Transport buttons,
     * title and times take the accent, and shuffle and repeat take iconColor.
     */
    private void applyToolbarTheme(int darkColor) {
        if (darkColor == -1) {
            int activityTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (activityTheme != 0) {
                darkColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, activityTheme));
                accentColor = darkColor;
            }
        } else {
            accentColor = darkColor;
        }
        iconColor = accentColor;
        int activityTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (activityTheme != 0) {
            iconColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, activityTheme), accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Intent extra read in onCreate for the track to autoplay; the keys below name the values
     * written by onSaveInstanceState and read in onCreate.
     */
    public final static String AutoPlayTrackName = "AutoPlayTrack";
    final static String KEY_SHOWING_TRACKINFO = "ShowingTrackInfo";
    final static String KEY_BADHTML = "LastBad7Html";
    final static String KEY_GETTING_TRACKINFO = "GettingTrackInfo";
    final static String KEY_TRACKINFO_TITLE = "TrackInfoTitle";
    final static String KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
    final static String KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
    final static String KEY_TRACKINFO_YEAR = "TrackInfoYear";
    final static String KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    final static String KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    final static String KEY_TRACKINFO_SCROLLY = "TrackInfoScrollY";
    final static String KEY_STATUS_TEXT = "StatusText";
    final static String KEY_REFRESH_ICON_READY = "StartProgressWhenActionReady";
    final static String KEY_NEED_REFRESH = "NeedRefreshAction";
    final static String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Registered in onStart for the status, downloaded, deleted and loaded cache broadcasts, and
     * unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Starts a new PlaylistCacheTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new PlaylistCacheTask();
        // activity must be set before execute, because doInBackground reads it on the worker
        // thread.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies: a loaded or expanded list replaces the local one, keeps the
     * stored modes and is synced to the service; a failed load triggers an expansion; an expansion
     * error collapses the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // updateService is decided before the local playlist is replaced: it is false when
            // there is no service or the service holds a playlist with another id.
            boolean updateService = true;
            if ("com.mivorio.dev731714.app796868.Audio622021.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio622021_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved again right away; an expanded one isn't, because the
                    // expand request already asked the manager to save.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev731714.app796868.Audio622021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev731714.app796868.Audio622021.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio622021_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshItem();
                return;
            }
            if (!"com.mivorio.dev731714.app796868.Audio622021.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev731714.app796868.Audio622021.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum.valueOf throws IllegalArgumentException for a name that isn't a
                // PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist, so another screen's playback
     * doesn't change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button at 0:00; Stopped resets the
                // bar and blanks a real title; Playing refreshes the whole UI; Paused shows play
                // and blinks the time.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, a real title already shown is blanked
                // instead of replaced.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if (!"com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and appending the URI for
     * remote items. For example, title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)". With no title the URI alone is used; an empty result returns "", not the
     * listening_to string.
     */
    private String getListeningToText(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += audioItem.uri;
                }
            } else {
                title = audioItem.uri != null && audioItem.uri.length() > 0 ? audioItem.uri : "";
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Runs on the fetch's callback and posts the rest to the UI thread, where it removes the
     * progress dialog, fills the track-info fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem currentTrack, final StreamMetadata rawInfo) {
        currentTask = null;
        gettingTrackInfo = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GET_TRACKINFO_PROGRESS);
                String title, shoutcast;
                // StreamMetadata.empty() is compared by reference and counts as no info.
                boolean hasInfo = rawInfo != null && rawInfo != StreamMetadata.empty();
                // A live stream's info is the server's status; a file's info is its tags.
                if (hasInfo && currentTrack.trackType.isLiveStream()) {
                    String newLine = System.getProperty("line.separator");
                    title = currentTrack.title;
                    // The stream description goes underneath the title.
                    if (rawInfo.getSongTitle().length() > 0) title += newLine + newLine + rawInfo.getSongTitle();
                    // Any non-zero status reads as online.
                    shoutcast = getString(rawInfo.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                    shoutcast += newLine;
                    shoutcast += getString(R.string.metadata_current_listeners,
                            rawInfo.currentListeners, rawInfo.uniqueListeners);
                    shoutcast += newLine;
                    shoutcast += getString(R.string.metadata_peak_listeners, rawInfo.peakListeners);
                    shoutcast += newLine;
                    shoutcast += getString(R.string.metadata_max_listeners, rawInfo.maxListeners);
                    shoutcast += newLine;
                    shoutcast += getString(R.string.metadata_bitrate, rawInfo.bitrate);
                } else {
                    title = currentTrack.title;
                    shoutcast = "";
                }
                trackInfoTitle = title;
                trackInfoShoutcast = shoutcast;
                // Without info, artist, album and year are cleared so values from a previous track don't show.
                trackInfoArtist = hasInfo ? rawInfo.artist : "";
                trackInfoAlbum = hasInfo ? rawInfo.album : "";
                trackInfoYear = hasInfo ? rawInfo.year : "";
                trackInfoDescription = currentTrack.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACKINFO);
                // A live stream that returned no info has its URL recorded, so the next request
                // for it skips the fetch.
                if (!hasInfo && currentTrack.trackType.isLiveStream() && isNewHtml(currentTrack.uri)) {
                    lastBadHtml = currentTrack.uri;
                }
            }
        });
    }

    /**
     * Whether the URL differs from the last one that returned bad HTML.
     */
    private boolean isNewHtml(String url) {
        // A null URL counts as not new.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True if the activity is showing the track info screen.
     * Information for the current track info dialog.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, saved in onSaveInstanceState and restored by a post in
     * onPrepareDialog; reset to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Marked volatile because it is read and written from different threads.
     */
    volatile String lastBadHtml;
}
