/*
 * Shows a list of audio tracks with play, pause, previous and next buttons, a seek bar, shuffle
 * and repeat indicators, and a long-press menu for each row. In onStart it binds to AudioService
 * for playback and to AudioCacheService for downloaded copies, and registers four local broadcast
 * receivers; onStop undoes all of these. The playlist is either built directly from resource
 * arrays or loaded and expanded by the Audio622028_PlaylistManager service, which answers by
 * broadcast. PlaylistManagerReceiver takes the result, syncServicePlaylist hands it to the player
 * and refreshList shows it. The shared fields playlist, audioService and cacheService are read by
 * every callback, and CacheSyncTask checks cache records against files and playback state on a
 * background thread.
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

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, which is why refreshList passes this three times to
 * the adapter constructor.
 */
public class Audio622028 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it with the "material" key whether the
     * parent screen can be navigated to.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * These four resource array ids describe the built-in tracks. They go to Playlist.isExpandable
     * and fromResources in onCreate, and into the expand intent as extras, so they must stay
     * parallel arrays of equal meaning.
     */
    protected static final int PO_FILES_RES_ID = R.array.Audio622028_track_files;
    protected static final int PO_TITLES_RES_ID = R.array.Audio622028_track_titles;
    protected static final int PO_DESCRIPTIONS_RES_ID = R.array.Audio622028_track_descriptions;
    protected static final int PO_TRACK_TYPES_RES_ID = R.array.Audio622028_track_types;
    /**
     * The same file name is used for load, save and expand requests, and for the reload
     * PendingIntent attached to download-and-play, so all of them read and write one saved
     * playlist.
     */
    protected static final String PO_PLAYLIST_FILENAME = "Audio622028_playlist.json";

    // Dialog ids
    private static final int SHOW_TRACKINFO_DIALOG = 2;
    /**
     * Managed dialog ids. The GETTING dialog is a progress spinner whose preparation starts a
     * metadata task; when the task reports back, the GETTING dialog is removed and the SHOW dialog
     * displays the fields.
     */
    private static final int GETTING_TRACKINFO_DIALOG = 3;

    /**
     * Merged into the cache service when it connects, after the service has been pointed at
     * "audio_cache.dat".
     */
    private static final String PO_CACHE_FILENAME = "Audio622028_cache.dat";

    // Sound types handed to the ringtone service
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    /**
     * These values go to SetRingtoneService as the RINGTONE_TYPE extra and to getSoundTypeName,
     * which accepts only 1, 2 and 4; any other value, for example 3, makes it throw
     * IllegalArgumentException.
     */
    private static final int SOUND_TYPE_ALARM = 4;

    // Services
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set from the return value of bindService in onStart and again on connection; onStop unbinds
     * the cache service only while this is true.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync run is kept: startCacheSync cancels the previous task before starting a new
     * one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live scroll
     * view, onCreate restores it, and onPrepareDialog posts a scrollTo with it; each new result
     * resets it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. A non-null value makes the GETTING dialog start a
     * task when prepared; it is saved as a parcelable so a recreated activity shows the spinner
     * again and fetches anew.
     */
    AudioItem pendingItem;
    /**
     * The running details task; cancelling the spinner dialog and onDestroy both cancel it with
     * interruption and clear it.
     */
    TrackInfoTask currentTask;
    /**
     * Uri of the last live stream for which no metadata came back. The next request for that same
     * uri skips the network task and shows empty details at once; the value survives recreation
     * under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Stays -1 in this class; it is passed to StationNames.getName to build the share text when no
     * track description is available.
     */
    int fallbackArtId = -1;

    // Permission granting
    private int pendingPermissionCode = -1;
    /**
     * pendingSoundType holds the list position, not a sound type: setSoundWithPermission stores
     * its position argument here, and onRequestPermissionsResult and onActivityResult pass it back
     * as the position. Both fields are reset to -1 after every outcome, and -1 means nothing is
     * waiting.
     */
    private int pendingSoundType = -1;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;
    /**
     * These codes serve both as request codes for requestPermissions and as selectors in
     * setSoundWithPermission, which maps 1 to SOUND_TYPE_RINGTONE, 2 to SOUND_TYPE_NOTIFICATION
     * and 3 to SOUND_TYPE_ALARM.
     */
    private static final int SAVE_EXTERNAL_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int SAVE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int SAVE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND = 3;

    // Options
    private boolean playlistExpandable;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * True only on a fresh launch not coming from the notification. Whichever of
     * onServiceConnected and refreshList first has both a playlist and a service plays track 0,
     * and only when the service is stopped or paused on another list; the flag is then cleared.
     */
    private boolean autoPlayPending;

    /**
     * One Toast is reused by showToast, with its text replaced on each call.
     */
    private Toast toast = null;
    /**
     * Kept unless applyToolbarColors finds a toolbar theme or onToolbarSwatchReady supplies a
     * foreground color; it colors the play, pause, previous and next buttons, the time labels, the
     * title and active indicators.
     */
    private int accentColor = -536870913;
    private int toolbarColor;
    /**
     * Muted color for inactive shuffle and repeat indicators, derived from accentColor in
     * applyToolbarColors.
     */
    private int tintColor = -536870913;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved and
     * restored, and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;

    // Misc
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop. It keeps onStart from binding twice and lets onStop
     * unbind even if onServiceConnected has not run yet.
     */
    private boolean serviceBinding = false;
    /**
     * These flags gate both the entries added in onCreateContextMenu and their handlers in
     * onContextItemSelected; all of them start true and are not changed here.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;

    // UI
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on every BlinkTimer tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted from the details tasks run on the UI thread
     * where dialogs may be changed.
     */
    private final Handler uiHandler = new Handler();

    // Rotation
    private int rotation = -1;

    // Menu
    private boolean refreshAnimating, refreshNeeded;
    private MenuItem refreshItem;

    // State
    private boolean retainingInstance;
    /**
     * True while the details dialog is up. It is saved, read back in onCreate, and while set it
     * makes onCreate reload the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Taken from the AutoPlayTrack intent extra on a fresh launch only; -1 means none. It takes
     * precedence over autoPlayPending and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    // Data
    private Playlist playlist;
    private PlaylistLoadTask pendingLoad;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The result of serviceReference.get() may be null, which is why the code below checks
            // audioService before every use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The controls are updated first so the seek bar and buttons match the service before
            // the playlist is reconciled.
            updatePlayerUi();
            if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist playingList = audioService.getPlaylist();
                if (playingList != null && playingList.size() != 0) {
                    // If the service already holds a non-empty list with the same id, this
                    // activity adopts the service's instance, so the current index comes from the
                    // service. If the service has no list or an empty one, it receives this
                    // activity's list. A non-empty list with another id is left alone.
                    if (playlist.hasSameId(playingList)) {
                        playlist = playingList;
                        // playerType 0 and auto-resume off keep the service from jumping back
                        // to a saved position when the list is handed over.
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }

                // Example: service paused on this same list gives false, so reopening the screen
                // does not restart it; service paused on another list gives true, so the requested
                // track starts here.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                // autoPlayTrack wins over autoPlayPending, and both flags are cleared whether or
                // not a track actually started, so auto-play is attempted at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Run last so the shuffle and repeat indicators reflect the playlist that was adopted
            // or handed over above.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService keeps its old reference, and the next
            // playTrack binds again because serviceBound is false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge(PO_CACHE_FILENAME);

            // the rows show the tracks' cache state
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
            }
            // A sync run does nothing while cacheService is null, so a new one is started once the
            // service is available. The adapter also receives the service here because refreshList
            // may have run before the connection.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // With cacheService null, isCachedFileAvailable returns false and the context menu
            // handlers fall back to starting AudioCacheService with intents.
            cacheService = null;
            pendingLoad = null;
        }
    };

    /**
     * Ticks only while playback is paused; stopBlinking stops it and leaves the current-time label
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and the current-time label, then posts itself again after 1000 ms as
     * long as the service is playing. It stops when playback stops, or when the service or seek
     * bar is null, for example after onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar == null) return;

            int position = audioService.getCurrentPosition();
            // The service reports -1 when no position is known; the label then shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                // Repeat this every second whilst we're playing
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Fields are set by startCacheSync before execute. doInBackground walks the list off the UI
     * thread and updates cache records; onPostExecute redraws the list when any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio622028 activity;
        Playlist playlist;
        AudioService audioService;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned, so the list is not redrawn.
            if (playlist != null && activity.cacheService != null) {
                boolean cacheAllowed = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isDownloaderEnabled();

                if (audioService != null) {
                    // When the service plays another list, currentItem is AudioItem.empty(), so no
                    // row in this list counts as current.
                    boolean playingCurrent = playlist.hasSameId(audioService.getPlaylist());
                    AudioItem currentItem = playingCurrent ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    // isCancelled is checked for each row, so a cancel from startCacheSync or
                    // onStop stops the walk part way.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean current = item.isSameTrack(currentItem);

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Two kinds of records are handled. A record with the downloaded
                                // flag is marked incomplete when caching is off or its file is
                                // gone. A record in state DOWNLOADED becomes completed when its
                                // file exists and caching is on, otherwise NONE; example: turning
                                // caching off resets both kinds even though the files remain.
                                if (cacheItem.downloaded) {
                                    // Device storage item
                                    if (!(cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Normal cache item
                                    if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued rows are queued again unless they
                                // are not cacheable or are live streams. A row marked PLAYING or
                                // STREAMING that is not the service's current track of this list
                                // becomes STOPPED.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingCurrent || !current)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused; a stopped service leaves the status as
                            // it is. This runs even when the uri had no cache record.
                            if (playingCurrent && current) {
                                // This is the current track
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Service not bound: only check whether cached files are still there
                    final int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // The rules for files match the branch above, but playback states
                                // are not touched and only rows whose record actually changed set
                                // the flag.
                                if (cacheItem.downloaded) {
                                    if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCompleted(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Returned as a Boolean object; onPostExecute casts it back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // A cancelled run never redraws the list, and a run that changed nothing leaves the
            // adapter alone.
            if (!isCancelled() && (Boolean) changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False for an unbound service or a null or empty name; otherwise the file at the path the
     * cache service builds for that name must exist.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Reads the row index stored by saveListPosition from the activity's own preferences, which
     * differ from the named file used for shuffle and repeat; 0 is used when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int storedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(storedIndex);
            }
        }
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, then gives it the
     * cache service, restarts the cache sync, restores the scroll position and runs the one-time
     * auto-play. Returns early if there is no recycler view.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622028));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        startCacheSync();

        restoreListPosition();

        // The same one-time auto-play as in onServiceConnected; whichever of the two first has
        // both a playlist and a bound service performs it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int pos) {
        if (pos < 0) return;
        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; separate from the activity's
     * own preferences used for the list position.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences prefs = getPreferences();
        // An absent key gives SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
        // valueOf throw IllegalArgumentException. Null is returned only when no preferences object
        // is available.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences prefs = getPreferences();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference wins. The playlist's mode, then the service's, then SEQUENTIAL are
        // used only when loadSavedShuffleMode returns null, which happens only without a
        // preferences object.
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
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

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: saved preference first, then playlist, service and finally
        // OFF only when no preferences object is available.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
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

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Only the switch to SHUFFLE reorders anything; switching back to SEQUENTIAL just sets
            // the field on both lists.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaying = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaying != null) {
            currentPlaying.shuffleMode = mode;
            // When the service holds the very same instance as this activity, it was already
            // shuffled above, so the identity check keeps it from being shuffled twice; a separate
            // instance is shuffled on its own.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !currentPlaying.isSameInstance(playlist))) {
                currentPlaying.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        final SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            // SHUFFLE keeps the current drawable and uses the accent color; SEQUENTIAL and any
            // other value restore the shuffle icon with the muted tint.
            switch (mode) {
                case SEQUENTIAL: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            // The mode goes to the service, to this activity's list and to preferences under
            // REPEAT_MODE, so getRepeatMode returns it from now on.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            // ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS uses the same icon as OFF but in
            // the accent color, so color alone tells the two apart.
            switch (mode) {
                case OFF: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Asks the playlist manager to read the saved file, passing the maximum age as an extra. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev731714.app796868.Audio622028.PlaylistManager.action.LOAD", null, this, Audio622028_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PO_PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Builds an empty template list with the current modes and this activity's class name and
     * places it in the manager's static slot before starting the service, then sends the resource
     * ids. The service answers with PLAYLIST_EXPANDED, or ERROR with status ERROR_EXPANDING; both
     * stop the spinner started here.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.mivorio.dev731714.app796868.Audio622028.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio622028_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio622028/playlist_63";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        // The static slot is shared with savePlaylist and read back by getLoadedPlaylist in the
        // receiver, so it must be filled before the service starts.
        Audio622028_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", PO_FILES_RES_ID);
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", PO_TITLES_RES_ID);
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", PO_DESCRIPTIONS_RES_ID);
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", PO_TRACK_TYPES_RES_ID);
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PO_PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * telephony for ringtones. Each failure shows a long toast and returns. On success the item,
     * the playlist folder and the sound type go to SetRingtoneService, whose broadcasts reach
     * SetRingtoneReceiver.
     */
    private void startSetRingtone(final int position, int soundType) {
        if (hasExternalStorage()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // Live streams cannot be used as sounds
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && soundType == SOUND_TYPE_RINGTONE) {
                        // No ringtones on devices without telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime write-settings permission, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a
        // device without a phone radio, gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * One listener serves both buttons and tells them apart by the button argument; back press or
     * touching outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Fills the track info fields from stream metadata
    private void setTrackInfo(AudioItem item, StreamMetadata trackInfo) {
        String shoutcast;
        // The comparison with StreamMetadata.empty() is by identity, so only that shared instance
        // or null counts as no metadata.
        if (trackInfo != null && trackInfo != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");

            // Example: item title "Radio" and song title "Song" give "Radio", two line separators
            // and "Song"; an empty song title leaves just "Radio".
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + newLine + newLine + trackInfo.getSongTitle() : item.title;

            StringBuilder builder = new StringBuilder();
            // Any non-zero status is shown as online; the listener, peak, maximum and bitrate
            // lines are filled from the metadata fields through format strings.
            builder.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            builder.append(newLine);
            builder.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
            builder.append(newLine);
            builder.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
            builder.append(newLine);
            builder.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
            builder.append(newLine);
            builder.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
            shoutcast = builder.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a task thread: the task and pending item are cleared at once, and the
     * dialog swap is posted to the UI thread. A live stream without metadata records its uri in
     * lastBadHtml so the next request for it skips the task.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo) {
        this.currentTask = null;
        this.pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACKINFO_DIALOG);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACKINFO_DIALOG);
                    if (item.trackType.isLiveStream() && (trackInfo == null || trackInfo == StreamMetadata.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    private boolean isDifferentFromLastHtml(final String url) {
        // A null url gives false, so a live stream with a null uri shows empty details without
        // starting a task.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622028_activity_title);

        // Inflate the real music controls into the placeholder stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout file instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        // A fetch in progress counts as pending details just like an open details dialog; either
        // one makes the playlist load below use a zero maximum age.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            // The keys read here must match those written in onSaveInstanceState, including the
            // spelling of "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honored only on a fresh launch, so recreation after
            // rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a launch with fromNotification true, or any recreation, leaves autoPlayPending
        // false and nothing starts by itself.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, an expandable list is loaded through the
        // service and a plain list is built from resources and shown at once. When it is loading,
        // its broadcast will deliver the list; expandability is computed only on a fresh start,
        // and the spinner resumes if an expansion is running.
        if (!Audio622028_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, PO_TRACK_TYPES_RES_ID, PO_FILES_RES_ID);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Reload immediately while track info is pending, otherwise accept a day-old list
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.templateName = "Audio622028/playlist_63";
                Playlist.PlaylistExpander filled = expander.fromResources(this, PO_FILES_RES_ID, PO_TITLES_RES_ID, PO_DESCRIPTIONS_RES_ID, PO_TRACK_TYPES_RES_ID);
                filled.source = Playlist.Source.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.activityClassName = getClass().getName();
                playlist = filled.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, PO_TRACK_TYPES_RES_ID, PO_FILES_RES_ID);
            }
            if (Audio622028_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Determine appropriate tint color for UI
        applyToolbarColors(-1);
    }

    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case SAVE_EXTERNAL_STORAGE_PERMISSION_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingSoundType, SOUND_TYPE_RINGTONE);
                }
                break;
            }
            case SAVE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingSoundType, SOUND_TYPE_NOTIFICATION);
                }
                break;
            }
            case SAVE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingSoundType, SOUND_TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Already granted: calls startSetRingtone right away and resets. Not granted with a rationale
     * due: shows a confirm dialog whose OK issues the request. Otherwise requests at once. The
     * answer arrives in onRequestPermissionsResult, and the pending fields are kept until then.
     */
    private void setSoundWithPermission(int permCode, int position) {
        pendingPermissionCode = permCode;
        pendingSoundType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio622028.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionCode = -1;
                                pendingSoundType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingSoundType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permCode);
            return;
        }

        switch (permCode) {
            case SAVE_EXTERNAL_STORAGE_PERMISSION_RINGTONE: {
                startSetRingtone(position, SOUND_TYPE_RINGTONE);
                break;
            }
            case SAVE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND: {
                startSetRingtone(position, SOUND_TYPE_NOTIFICATION);
                break;
            }
            case SAVE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND: {
                startSetRingtone(position, SOUND_TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        pendingPermissionCode = -1;
        pendingSoundType = -1;
    }

    /**
     * OK opens the system write-settings screen for this package. On return, onActivityResult
     * checks canWriteSettings again and continues through setSoundWithPermission, which may still
     * ask for storage permission.
     */
    private void requestWriteSettingsPermission(int permCode, int position) {
        pendingPermissionCode = permCode;
        pendingSoundType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                        startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionCode = -1;
                        pendingSoundType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingSoundType = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Allowed, do the pending operation
                if (pendingPermissionCode != -1 && pendingSoundType != -1) {
                    setSoundWithPermission(pendingPermissionCode, pendingSoundType);
                }
            } else {
                // Not allowed. Cannot proceed.
                pendingPermissionCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case SHOW_TRACKINFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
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
            }
            case GETTING_TRACKINFO_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        // Acts only while a task runs: it cancels the task, clears the pending
                        // item and removes the dialog so the next request creates a new one.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACKINFO_DIALOG);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case SHOW_TRACKINFO_DIALOG: {
                // The title is always shown, with a fallback string when empty. Each of the
                // artist, album, year, stream and description sections hides its heading, divider
                // and text when its value is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View head = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (head != null) head.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (head != null) head.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    head = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (head != null) head.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (head != null) head.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    head = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (head != null) head.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (head != null) head.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    head = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (head != null) head.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (head != null) head.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    head = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (head != null) head.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the description text has been
                            // laid out; it is restored only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (head != null) head.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case GETTING_TRACKINFO_DIALOG: {
                // Preparing this dialog is what starts a fetch. With no pending item, as when a
                // restored dialog outlives its fetch, the spinner is removed by a post. Live
                // streams use ShoutcastInfoTask unless their uri matches lastBadHtml, assets use
                // AssetInfoTask and other items use StreamInfoTask.
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(GETTING_TRACKINFO_DIALOG);
                            }
                        });
                    }
                    break;
                }

                if (item.trackType.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoListener streamCallback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoUpdated(StreamMetadata info) {
                                showTrackInfo(item, info);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(streamCallback);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        break;
                    }
                    // The same uri produced no metadata last time, so empty details are shown at
                    // once without a network task.
                    showTrackInfo(item, StreamMetadata.empty());
                    break;
                }

                pendingItem = item;
                // May run off the UI thread, so the state is cleared here and the dialog swap is
                // posted.
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfoUpdated(final StreamMetadata info) {
                        currentTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GETTING_TRACKINFO_DIALOG);
                                    // A null result, or a file without a title tag, falls back to the item title;
                                    // a null result also leaves album, artist and year empty.
                                    trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(SHOW_TRACKINFO_DIALOG);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    currentTask = task;
                    try {
                        String fileName = item.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens the uri alone.
                        String fullName = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullName)});
                    } catch (IOException e) {
                        // openFd fails for a missing asset or one stored compressed; the state is
                        // cleared and the spinner removed so the screen does not stay blocked.
                        e.printStackTrace();

                        currentTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GETTING_TRACKINFO_DIALOG);
                                }
                            });
                        }
                    }
                    break;
                }

                StreamInfoTask task = new StreamInfoTask(callback);
                currentTask = task;
                task.execute(new String[]{item.uri});
                break;
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a resource array for navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622028_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.check(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework keeps an object across a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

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

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon; when disabled it is removed
        // from the menu.
        if (shareIconEnabled) {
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

        // The refresh item is kept only for expandable lists; a spinner requested before the menu
        // existed is started now that the item can be found.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, checking the entries that match the current modes; any
        // shuffle mode other than SEQUENTIAL checks the on entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                item = subMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The shuffle entries leave handled false, so the superclass still sees the item after
            // the mode is applied. Repeat entries count as handled only when a playlist exists.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.share: {
                // Sources in order: the service's now-playing text, unless it equals the no_track
                // string, plus the uri of a remote item; else the playlist's current item through
                // describeTrack; else a fallback with the station name.
                String shareMsg = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMsg = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMsg.length() > 0) shareMsg += " ";
                        shareMsg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMsg = describeTrack(playlist.getCurrentItem());
                }

                if (shareMsg.length() == 0) {
                    shareMsg = getString(R.string.listening_to, StationNames.getName(this, fallbackArtId));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                startActivity(sharingIntent);

                handled = true;
                break;
            }
            case R.id.refresh: {
                // Save current position
                saveListPosition();

                // Asks the manager to rebuild the list from resources and starts the spinner,
                // which the expanded or error broadcast stops.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * expandActionView shows the item's action view. Without the menu item the request is recorded
     * in refreshAnimating for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index != -1) {
            if (item.getGroupId() != 6) {
                switch (item.getGroupId()) {
                    case 1: {
                        // Ringtone
                        if (ringtoneMenuEnabled) {
                            // Without write-settings permission the system settings screen is
                            // asked for first; with it, the storage permission check comes next.
                            if (canWriteSettings()) {
                                setSoundWithPermission(SAVE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, index);
                            } else {
                                requestWriteSettingsPermission(SAVE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, index);
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Notification sound
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(SAVE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND, index);
                            } else {
                                requestWriteSettingsPermission(SAVE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND, index);
                            }
                        }
                        break;
                    }
                    case 3: {
                        // Alarm sound
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(SAVE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND, index);
                            } else {
                                requestWriteSettingsPermission(SAVE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND, index);
                            }
                        }
                        break;
                    }
                    case 4: {
                        // Share
                        Intent sharingIntent = null;
                        if (shareMenuEnabled) {
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(index);
                                if (selectedItem != null) {
                                    String shareMsg = describeTrack(selectedItem);
                                    if (shareMsg.length() == 0) {
                                        shareMsg = getString(R.string.listening_to, StationNames.getName(this, fallbackArtId));
                                    }

                                    sharingIntent = new Intent(Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (sharingIntent != null) startActivity(sharingIntent);
                        }
                        break;
                    }
                    case 11: {
                        // Download and play
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                                // Separate request codes are taken for the play and reload
                                // PendingIntents, since PendingIntents whose intents differ only
                                // in extras are matched by request code.
                                final int reqId = RequestCodes.next();

                                final Playlist pl = playlist;
                                final String titleForNotification = selectedItem.title;

                                Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                                if (pl != null) {
                                    playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", pl.id);
                                }
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622028_PlaylistManager.getPrefix());
                                if (titleForNotification != null && !titleForNotification.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", titleForNotification);
                                }
                                Intent loadIntent = Audio622028_PlaylistManager.createLoadIntent(this, PO_PLAYLIST_FILENAME);
                                // The play intent carries a PendingIntent that reloads the saved
                                // playlist, so the service can rebuild the list it was told to
                                // play.
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent autoplayIntent = PendingIntent.getService(this, reqId, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // The cache service fires autoplayIntent once the download
                                    // finishes. When it is bound the call is direct; otherwise the
                                    // DOWNLOAD action with the same extras starts it.
                                    if (cacheService != null) {
                                        cacheService.download(selectedItem.uri, false, true, autoplayIntent);
                                    } else {
                                        // Cache service not bound
                                        Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    case 12: {
                        // Queue download
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.queueDownload(selectedItem.uri);
                                } else {
                                    // Cache service not bound
                                    Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    }
                    case 13: {
                        // Cancel download
                        if (playlist != null && cacheService != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                        break;
                    }
                    case 14:
                    case 15: {
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    case 16: {
                        // Pause
                        if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;
                    }
                    case 17: {
                        // Stop
                        if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                        break;
                    }
                    case 18: {
                        // Seek to start
                        boolean restart = false;
                        // For the current track the service seeks to 0 and the saved position is
                        // reset; for any other row only the saved position in the cache is reset.
                        // The list is redrawn when either happened.
                        if (audioService != null && playlist != null) {
                            if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                                audioService.playerType = 0;
                                audioService.setAutoResume(false);

                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setPlaybackPosition(playlist.getUri(index), 0);
                                }
                                restart = true;
                            } else if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(index), 0);
                                restart = true;
                            }

                            if (restart) {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                    case 19: {
                        // Delete cached file
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(selectedItem.uri);
                                } else {
                                    // Cache service not bound
                                    Intent deleteIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
            } else {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // Storing the item and showing the spinner is enough: onPrepareDialog
                        // starts the matching details task.
                        pendingItem = selectedItem;
                        showDialog(GETTING_TRACKINFO_DIALOG);
                    }
                }
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Example: title "Song", artist "A" and details "Live" give "Song (A, Live)". A remote item
     * adds a space and its uri. With no title, the uri alone is used. A non-empty result is wrapped
     * in the listening_to text, and an empty one is returned as "".
     */
    private String describeTrack(AudioItem item) {
        String trackStatus = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Append artist, album and details if available
                String artist = item.artist;
                String album = item.album;
                String details = item.details;

                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showDetails = details != null && details.length() > 0;

                if (showArtist || showAlbum || showDetails) {
                    String described = title + " (";
                    if (showArtist) {
                        described += artist;
                        if (showAlbum) described += ", " + album;
                        if (showDetails) described += ", " + details;
                    } else if (showAlbum) {
                        described += album;
                        if (showDetails) described += ", " + details;
                    } else {
                        if (showDetails) described += details;
                    }
                    title = described + ")";
                }
                if (item.isRemote()) {
                    trackStatus = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    trackStatus = title;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    trackStatus = item.uri;
                }
            }
        }

        return trackStatus.length() > 0 ? getString(R.string.listening_to, trackStatus) : "";
    }

    /**
     * Registered with the local broadcast manager in onStart for status-change, downloaded,
     * deleted and loaded actions, and removed in onStop.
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
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        // The task keeps the references it was given, so later changes of playlist or service do
        // not reach a run in progress; callers start a new run after such changes.
        cacheSyncTask.playlist = playlist;
        cacheSyncTask.audioService = audioService;
        cacheSyncTask.execute();
    }

    /**
     * Registered for the ringtone-set and error actions; neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to update
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service plays this activity's list. The state name must be
     * a PlaybackState constant, since valueOf throws otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the pause button, stops blinking and resets the seek bar and
                    // time while the track loads.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // The title is cleared unless it already shows the no_track text.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // updatePlayerUi reads duration and position again and schedules
                        // progressUpdater.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Tell the list, if set, to update display
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                if (msg != null && msg.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                } else {
                    msg = getString(R.string.no_track);
                }
                setTrackTitle(msg);
            } else if (!"com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Handles the manager's broadcasts: a loaded list is shown and saved, a missing file leads to
     * expansion, an expanded list is shown and stops the spinner, and an expansion error stops the
     * spinner. PLAYLIST_SAVED is received but changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622028.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean hasPlayingList = true;
                // Computed before the list is replaced. Example: no service gives false; a service
                // with no list, or with a list of the same id as the old one, gives true.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
                    hasPlayingList = false;
                }

                // Read before the replacement so the new list takes the modes the user last chose.
                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                final Playlist result = Audio622028_PlaylistManager.getLoadedPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();

                    // Re-save the playlist now that shuffle and repeat have been applied
                    savePlaylist();

                    if (hasPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No saved list could be used, so one is built from resources.
            if ("com.mivorio.dev731714.app796868.Audio622028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev731714.app796868.Audio622028.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean hasPlayingList = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
                    hasPlayingList = false;
                }

                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                final Playlist result = Audio622028_PlaylistManager.getLoadedPlaylist();
                // Same handling as a loaded list but without a save here, since the expand request
                // already asks the manager to save; the spinner stops even when no list arrived.
                if (result != null) {
                    playlist = result;
                    // Preserve previous values
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();

                    if (hasPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }
            if (!"com.mivorio.dev731714.app796868.Audio622028.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev731714.app796868.Audio622028.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A status name that is not a PlaylistStatus constant makes valueOf throw; only
                // ERROR_EXPANDING changes anything.
                final String statusName = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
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

    // Hands a freshly loaded playlist to the service, keeping the current track if it is the same list
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist currentPlaying = audioService.getPlaylist();
            if (currentPlaying != null) {
                Playlist.verify();
                // The comparison is with the field playlist, which callers have already set to
                // loaded. A different list with another id is not handed over. With the same id,
                // the service's index is kept if it still points at the item being played;
                // otherwise that item is looked up in the loaded list by equality, then by uri.
                // Example: item at index 3 now sits at 5, so index 5 becomes current.
                if (!currentPlaying.isEqualTo(playlist)) {
                    if (!currentPlaying.hasSameId(loaded)) {
                        return;
                    }
                    int startIndex = currentPlaying.getCurrentIndex();
                    if (startIndex == -1 || !AudioItem.areSame(currentPlaying.getItem(startIndex), audioService.getCurrentItem())) {
                        final AudioItem cachedPlaying = audioService.getCurrentItem();
                        if (cachedPlaying != null) {
                            startIndex = loaded.indexOf(cachedPlaying);
                            if (startIndex == -1) {
                                startIndex = loaded.indexOfUri(cachedPlaying.uri);
                            }
                        } else {
                            startIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(startIndex)) {
                        loaded.setCurrentIndex(startIndex);
                    }
                }
                // The loaded list takes the service's playback state before the hand-over; a
                // service without a list simply receives the loaded one.
                loaded.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 0;
        }
    }

    /**
     * The list travels through the manager's static slot, not the intent, so the slot must be set
     * before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev731714.app796868.Audio622028.PlaylistManager.action.SAVE", null, this, Audio622028_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PO_PLAYLIST_FILENAME);
        Audio622028_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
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

    private void resetSeekBar() {
        // Looked up again because onStop clears seekBar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The local current index moves even when nothing plays. Playback starts only when the adapter
     * has an item at that index and a service reference exists. titleView is cleared so the title
     * is rewritten. Without a live binding, the play intent is also used to bind, and
     * onServiceConnected updates the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
            startService(playIntent);

            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void updatePlayerUi() {
        // The seek bar is looked up on every call. With this list active and the track prepared,
        // the maximum, position, times and possibly the title are set and progressUpdater is
        // scheduled; active but unprepared leaves progress at 0. Inactive disables the bar, zeroes
        // the times, shows no_track and redraws the list.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is overwritten only when no view is cached, no text exists or it
                    // shows no_track, so a message such as an error set by the receiver stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    position = audioService.getDuration();
                    setTotalTime(position != -1 ? TimeFormatter.format(position) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on each call. Dragging seeks the service only while this list is
                // active, but the label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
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

                stopBlinking();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    // True when the audio service is playing this activity's playlist
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible: pause only when playing and this list is
        // active, play otherwise.
        final boolean showPauseButton = playing && isPlaylistActive();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
            case SOUND_TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }
            case SOUND_TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }
            case SOUND_TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        }
        return getString(nameId);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Setup Broadcast receivers
        if (audioServiceReceiver == null) {
            // Audio service broadcasts
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // Set Ringtone service broadcasts
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            // Playlist load/expand events
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622028.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622028.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622028.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Bind to the cache service
        if (!cacheBound) {
            // A false result from bindService leaves cacheBound false, so the next onStart tries
            // again and onStop does not unbind.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            // Cache service broadcasts
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // fill ui
        updatePlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Stores the scroll position and player state each time the screen leaves the foreground.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the list, but only if the playlist manager service isn't currently saving
        if (playlistExpandable && !Audio622028_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        stopBlinking();

        // Unbind from services
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Broadcast receivers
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
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the manager's status decides: EXPANDED expands again, SAVED reloads
        // with the same maximum age as onCreate, any other status does nothing.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio622028_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColorId, int fgColorId) {
        // -1 means no background color; a real one paints the control bar. The foreground color is
        // always passed on, with -1 meaning derive it from the theme.
        if (bgColorId != -1) {
            toolbarColor = bgColorId;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(fgColorId);
    }

    /**
     * With -1, the accent comes from the control color of the toolbar theme if the attribute is
     * set, otherwise the previous value stays. The tint is derived from the accent. Buttons, title
     * and times get the accent and the two indicators the tint, until updateIndicators recolors
     * them.
     */
    private void applyToolbarColors(int fgColorId) {
        if (fgColorId == -1) {
            int theTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theTheme != 0) {
                accentColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, theTheme));
            }
        } else {
            accentColor = fgColorId;
        }
        tintColor = accentColor;

        int theTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theTheme != 0) {
            tintColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, theTheme), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(accentColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(accentColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // A row taller than the screen gives NO_POSITION, stored as 0. Only listIndex is read
            // back in this class, by restoreListPosition.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTotalTime(String time) {
        // Views are looked up lazily and cached; onStop clears titleView and seekBar but not the
        // time labels.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // Stored even when no title view exists, so the text is still saved and restored.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void onClick(final View view) {
        if (view == null) return;
        final int id = view.getId();
        if (id == R.id.play) {
            // Start (or resume) player
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause Player
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            // Stop Player
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous track
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Next track
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceTrigger.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
}
