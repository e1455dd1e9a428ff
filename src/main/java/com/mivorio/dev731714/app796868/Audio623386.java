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
 * Acts as the adapter's click and context-menu listener: PlaylistAdapter reports a row index,
 * which onItemClick and onCreateContextMenu use as an index into playlist.
 */
public class Audio623386 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledFlag = true;

    /**
     * Keys for the instance-state bundle, written in onSaveInstanceState and read back in onCreate
     * under the same names.
     */
    private static final String LAST_BAD_HTML_WORKAROUND_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_WORKAROUND_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * CURRENT_TRACK, STATE and LIST_INDEX_PREFNAME are keys in the activity's own preferences
     * (getPreferences), written by saveListScroll; restoreListScroll reads the list index back.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String STATE = "playerState";
    private static final String LIST_INDEX_PREFNAME = "listIndex";
    /**
     * Name of the SharedPreferences file returned by getPrefs, which holds REPEAT_MODE and
     * PLAYLIST_MODE as enum names.
     */
    private static final String ACTION_BASE = "com.mivorio.dev731714.app796868.AudioActivity";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills
     * the dialog by id, so the two values must stay distinct.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Playlist file name given to the playlist manager for every load, save and expand, and for
     * the load intent carried by download-and-play.
     */
    private static final String PLAYLIST_FILE = "Audio623386_playlist.json";
    /**
     * Static, so one checker serves every instance of the activity; isParentReachable passes it
     * this activity and "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Set when refresh progress is asked for before onCreateOptionsMenu has stored refreshItem;
     * onCreateOptionsMenu then starts it. Saved in the bundle so a restart during an expansion
     * shows the spinner again.
     */
    private boolean startProgress;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it when the playlist can be
     * expanded.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track resources describe a playlist the manager service must expand, as opposed
     * to one built directly from the resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * The list shown by the adapter. The service may hold another list; isPlaylistPlaying compares
     * ids, and onServiceConnected replaces this reference with the service's instance when the ids
     * match.
     */
    private Playlist playlist = null;
    /**
     * Carry the chosen sound action (1 ringtone, 2 notification, 3 alarm) and the row across the
     * permission dialogs, the settings screen and onRequestPermissionsResult; -1 means no request
     * is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneIndex = -1;

    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * serviceBound is set in onServiceConnected; bindPending marks a bindService call already
     * made, so onStart doesn't bind twice and onStop knows it must unbind.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    private LocalBroadcastManager broadcastManager;

    /**
     * Switches for the context-menu entries; onContextItemSelected checks them again before
     * acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * True while the track-info dialog is meant to be open; saved across restarts and cleared by
     * the dialog's OK and cancel listeners.
     */
    boolean showingTrackInfo;
    private int lastRotationIndex = -1;
    /**
     * One-shot auto-play request from onCreate: a track index from the launching intent, or
     * autoPlayPending to start at row 0. Whichever of onServiceConnected and updateAdapter first
     * sees both a playlist and a service consumes it.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * The running cache sync; startCacheSync cancels it before starting another, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast = null;

    private PlaylistLoadTask cacheServiceHolder;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Tints for active (primary) and inactive (secondary) controls; onCreate replaces these
     * initial values through applyThemeColors.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int swatchColor;

    private boolean timeVisible = false;
    /**
     * Each run flips the current-time label: timeVisible starts false, so the first run hides the
     * label and sets timeVisible true, the second shows it, and so on. Started while paused;
     * stopBlink stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks
     * reach the dialogs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * On connection the activity either hands its list to the service or adopts the service's
     * list, then honours any pending auto-play and redraws the mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder exposes the service through its serviceReference; the cast assumes the
            // binding came from AudioService.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            updateControls();
            // The blinker starts only when the service holds this activity's list and reports
            // Paused; any other case leaves the time label as updateControls set it.
            if (!(audioService == null || !isPlaylistPlaying() || audioService.getPlaybackState() != AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // An empty service gets this list. If the service already holds a list with the same
            // id, the activity switches to the service's instance so both share one current index
            // and state, and the adapter is pointed at it. A list with another id is left on the
            // service.
            if (playlist != null && audioService != null) {
                Playlist list = audioService.getPlaylist();
                if (list == null || list.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.hasSameId(list)) {
                    playlist = list;
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(list);
                    }
                }
                // Auto-play is allowed only when the player is idle: stopped, or paused on another
                // list. Example: paused on this list gives false, so reconnecting after a rotation
                // doesn't restart the paused track.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                // Both auto-play fields are cleared whether or not a track started, so a later
                // reconnection never plays again.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn here because getShuffleMode and getRepeatMode can fall
            // back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; playTrack checks it and binds again when it is false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The service is read through the binder's serviceReference and stored before any
            // other use, so the adapter and CacheSyncTask can reach it.
            AudioCacheService cache = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheService = cache;
            cacheBound = true;

            // The shared cache file is selected first, then this activity's cache file is merged
            // into it.
            cache.selectFile("audio_cache.dat");
            cache.loadAndMerge("Audio623386_cache.dat");

            // The rows show the tracks' cache state.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cache);
            }
            // A sync runs now; AudioCacheServiceReceiver runs another when the cache service
            // broadcasts LOADED.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // With cacheService null, the context-menu download actions send intents to
            // AudioCacheService instead of calling it.
            cacheService = null;
            cacheServiceHolder = null;
        }
    };

    // Brings the cache state of the playlist's items in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the background pass reads the activity's playlist,
         * audioService and cacheService through it.
         */
        Audio623386 activity;

        /**
         * A cancelled AsyncTask gets onCancelled instead of onPostExecute, and nothing needs
         * undoing here.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean changed = false;
                // A file counts as present only when kept files are enabled. With isCacheEnabled
                // off, exists stays false, so every completed or downloaded entry is reset.
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isDownloaderEnabled();
                // With a player, the file checks are combined with the player's state; without
                // one, only the files are checked.
                AudioService playerService = activity.audioService;
                if (playerService != null) {
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of the service's current item, and onPlaylist is checked again at each use.
                    boolean onPlaylist = currentPlaylist.hasSameId(playerService.getPlaylist());
                    AudioItem currentItem = onPlaylist ? playerService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // The loop ends early once the task is cancelled, leaving the remaining rows
                    // unchanged.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cachedTrack = activity.cacheService.getCacheItem(url);
                                // An entry marked downloaded whose file is gone, or every such
                                // entry when keepFiles is false, is marked not completed.
                                if (cachedTrack.downloaded) {
                                    boolean exists = false;
                                    if (keepFiles && activity.cacheService != null && cachedTrack.fileName != null && cachedTrack.fileName.length() > 0) {
                                        File f = new File(activity.cacheService.getCacheDirectory(), cachedTrack.fileName);
                                        exists = f.exists();
                                    }
                                    if (!exists) {
                                        activity.cacheService.setCompleted(url, false);
                                        changed = true;
                                    }
                                } else if (cachedTrack.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (keepFiles && activity.cacheService != null && cachedTrack.fileName != null && cachedTrack.fileName.length() > 0) {
                                        File f = new File(activity.cacheService.getCacheDirectory(), cachedTrack.fileName);
                                        exists = f.exists();
                                    }
                                    if (exists)
                                        activity.cacheService.setCompleted(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cachedTrack.state;
                                // A queued entry is queued again for download only while the
                                // downloader is enabled and the item is cacheable and not a live
                                // stream.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.trackType.isLiveStream()) {
                                            activity.cacheService.queueDownload(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!onPlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The player's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player state; a stopped player leaves it as the steps above
                            // set it.
                            if (onPlaylist && isCurrent) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (playerService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cachedTrack = activity.cacheService.getCacheItem(url);
                                if (cachedTrack.downloaded) {
                                    boolean exists = false;
                                    if (keepFiles && activity.cacheService != null && cachedTrack.fileName != null && cachedTrack.fileName.length() > 0) {
                                        File f = new File(activity.cacheService.getCacheDirectory(), cachedTrack.fileName);
                                        exists = f.exists();
                                    }
                                    if (!exists)
                                        activity.cacheService.setCompleted(url, false);
                                    else
                                        continue;
                                } else if (cachedTrack.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (keepFiles && activity.cacheService != null && cachedTrack.fileName != null && cachedTrack.fileName.length() > 0) {
                                        File f = new File(activity.cacheService.getCacheDirectory(), cachedTrack.fileName);
                                        exists = f.exists();
                                    }
                                    if (exists)
                                        activity.cacheService.setCompleted(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                } else
                                    continue;
                                changed = true;
                            }
                        }
                    }
                }
                return changed;
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }
            return false;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Codes 1, 2 and 3 stand for ringtone, notification and alarm sound, matching the context-menu
     * groups. With WRITE_EXTERNAL_STORAGE granted the sound is set at once; otherwise the request
     * goes through the system permission dialog, after an explanation when the platform asks for
     * one, and onRequestPermissionsResult finishes it.
     */
    private void applyWithPermission(final int requestCode, final int rowIndex) {
        // Stored before asking because the permission result arrives later in another callback
        // that has only the request code.
        permissionRequestCode = requestCode;
        pendingRingtoneIndex = rowIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the permission is requested again once the user accepts.
                showAlertDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE and -2 BUTTON_NEGATIVE;
                        // showAlertDialog gives both buttons this listener, so the switch tells
                        // them apart. Only OK asks for the permission; every other outcome drops
                        // the pending request.
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Audio623386.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case -2:
                                permissionRequestCode = -1;
                                pendingRingtoneIndex = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the sound is set now and the pending fields are cleared; an
            // unknown code only clears them.
            switch (requestCode) {
                case 1:
                    setRingtone(rowIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(rowIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(rowIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingRingtoneIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILE, passing maxAge in milliseconds. The answer
     * comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter makes
     * PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio623386.PlaylistManager.action.LOAD", null, Audio623386.this, Audio623386_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, final int rowIndex) {
        // Create the context menu
        if (playlist != null && playlist.isValidIndex(rowIndex)) {
            AudioItem item = playlist.getItem(rowIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, rowIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, rowIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, rowIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, rowIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called by the info tasks' listeners and from onPrepareDialog; the work is posted to handler
     * so the dialogs are touched on the activity's thread. Clearing infoTask and pendingItem first
     * means the progress dialog's cancel listener and onSaveInstanceState no longer see a request
     * in flight.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds it fresh next time.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String crlf = System.getProperty("line.separator");
                    // Stream details are shown only for a live stream's real results. Example:
                    // title "Radio" and song "Live" give "Radio", two line separators, then "Live".
                    boolean hasInfo = trackInfo != null && trackInfo != StreamMetadata.empty();
                    if (hasInfo && item.trackType.isLiveStream()) {
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackTitle = item.title + crlf + crlf + trackInfo.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        // A non-zero status counts as online; each following line is a formatted
                        // string resource filled from the metadata's listener counts and bitrate.
                        builder.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(crlf);
                        builder.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
                        builder.append(crlf);
                        builder.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
                        builder.append(crlf);
                        builder.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
                        builder.append(crlf);
                        builder.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        trackShoutcast = builder.toString();
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // A file's tags fill artist, album and year.
                    trackArtist = hasInfo ? trackInfo.artist : "";
                    trackAlbum = hasInfo ? trackInfo.album : "";
                    trackYear = hasInfo ? trackInfo.year : "";
                    trackDescription = item.description;
                    // New info always opens scrolled to the top; onSaveInstanceState records the
                    // scroll position if the dialog is still open.
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, since onPrepareDialog fills
                    // the views only while it is set.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // A live stream that gave no metadata has its URL remembered; isNewUrl then
                    // makes onPrepareDialog show the empty info at once for that URL instead of
                    // fetching again.
                    if (!hasInfo && item.trackType.isLiveStream()) {
                        lastBadUrl = item.uri;
                    }
                }
            });
        }
    }

    /**
     * The mode goes to this list and to the service's list; when both references are the same
     * instance the list is shuffled only once, by the first block. The mode is then saved as its
     * enum name, which loadShuffleMode reads back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist list = null;
        if (audioService != null) {
            list = audioService.getPlaylist();
        }
        if (list != null) {
            list.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !list.isSameInstance(playlist)) {
                    list.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so the saved mode is in place before getShuffleMode reads
        // it again.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE, shuffleMode.name());
                ed.commit();
            }
        }
        // A null or empty message means no toast; the options-menu path passes null.
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * OFF uses the plain icon in the inactive colour, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the plain icon, both in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ColorInfo.getAttrColor(Audio623386.this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on this list, redraws the indicator and saves the enum name
     * for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * Both buttons share clickListener, which receives the button constant as which;
     * cancelListener covers dismissal by back or by touching outside.
     */
    private void showAlertDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The pause button shows only when playing is true and this activity's list is on the service.
     * Example: the service plays another list, so play stays visible here. Buttons are looked up
     * on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean ourPlaylistPlaying = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (ourPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (ourPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An empty or null message is ignored.
     */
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

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;

    private MenuItem refreshItem;

    AudioItem pendingItem;
    TrackInfoTask infoTask;
    int artResId = -1;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    private String statusText;
    volatile String lastBadUrl;
    private View trackInfoView;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio623386_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent check is delegated to the shared static checker with the key "material".
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, and callers pass only the three handled constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(id);
    }

    private String describeTrack(AudioItem item) {
        String name = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                name = itemTitle;
                // Example: title "Song", album "A", no artist and year "1999" give "Song (A,
                // 1999)". With isRemote the URL follows after a space.
                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasArtist) {
                        name += artist;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                // Remote items also carry their URL after the name, as in "Song (A, 1999)"
                // followed by a space and the uri.
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
            } else {
                // A track without a title is described by its URL alone; a null item, or one with
                // neither, gives "".
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    name = item.uri;
                }
            }
        }
        // The result is wrapped in the listening_to format; an empty result lets the share paths
        // fall back to the station name.
        return name.length() > 0 ? getString(R.string.listening_to, name) : "";
    }

    /**
     * A named preferences file, separate from getPreferences, which holds the list scroll.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(ACTION_BASE, Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Since loadShuffleMode defaults to SEQUENTIAL, the fallbacks to
     * this list, then the service, then SEQUENTIAL apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: saved preference, then this list, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored string that isn't a RepeatMode name;
     * setRepeatMode writes only name() values.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Mirrors loadRepeatMode for the shuffle mode, defaulting to SEQUENTIAL when nothing is saved.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListScroll, or row 0 when none was saved; called from
     * updateAdapter after a list arrives.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_PREFNAME, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row; NO_POSITION, as with an empty list or no row fully on
     * screen, is saved as 0. The playlist's state and current index are saved with it.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int id = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (id == RecyclerView.NO_POSITION) {
                id = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(LIST_INDEX_PREFNAME, id);
                    if (playlist != null) {
                        ed.putString(STATE, playlist.playerState.name());
                        ed.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list with this list's id, whatever its playback state; a
     * paused or stopped player on this list still counts.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Before Android M there is no runtime write-settings grant, so the method returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Assumes a phone when no TelephonyManager is available; otherwise PHONE_TYPE_NONE means no
     * phone service.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            hasPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    // Without a refresh item yet, the progress is started once the options menu is created
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * startProgress is cleared too, so a menu created later doesn't restart the spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    /**
     * The list travels through the manager's static holder, not the intent, so setCurrentPlaylist
     * must run before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev731714.app796868.Audio623386.PlaylistManager.action.SAVE", null, Audio623386.this, Audio623386_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio623386_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the loaded playlist to the service, keeping the track the service is on
    private void syncServicePlaylist(Playlist list) {
        if (audioService != null && list != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.verify();
                // When the service's list equals this one, the index reconciliation is skipped and
                // only the player state is copied.
                if (!serviceList.isEqualTo(playlist)) {
                    // A service list with another id is left alone: the method returns without
                    // handing this list over.
                    if (!serviceList.hasSameId(list)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the service's
                    // current item; otherwise that item is searched in the new list, first with
                    // indexOf and then by its URI. Example: the playing entry moved from row 2 to
                    // row 5 in the refreshed list, so 5 becomes the current index.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = list.indexOf(current);
                            if (index == -1) {
                                index = list.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list leaves the list's own current index
                    // unchanged.
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                list.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service has no list yet, so an empty service gets this list.
            audioService.setPlaylist(list);
            // playerType is reset to 0 each time a playlist is handed to the service; every
            // hand-off in this class does the same.
            audioService.playerType = 0;
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current list; then wires the cache
     * service, starts a sync, restores scroll and runs any pending auto-play under the same
     * idle-player rule as onServiceConnected.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio623386);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        startCacheSync();
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean onPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !onPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean onPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !onPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A negative row, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public final void onItemClick(final int rowIndex) {
        if (rowIndex < 0) {
            return;
        }

        playTrack(rowIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes the row the list's current index, hands the list to the service and sends a play
     * intent naming the row. Nothing is sent when the adapter has no item for the row or the
     * service isn't connected.
     */
    private void playTrack(int rowIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(rowIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(rowIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio623386.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", rowIndex);
                startService(intent);
                titleView = null;  // So we update control text on track change
                // The play intent itself is used to bind when no connection exists;
                // onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * statusText is kept even without a view; onSaveInstanceState saves it and several checks
     * compare it with the no_track string.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * The expander builds a list template carrying the current modes and this class name, which
     * reaches the manager through its static holder; the intent carries the resource array ids
     * from which the manager fills the entries, and SAVE_AFTER_EXPANDING asks for the result to be
     * saved. The result comes back as PLAYLIST_EXPANDED, whose handler stops the spinner started
     * here.
     */
    private void expandPlaylist() {
        String playlistId = "Audio623386/playlist_145";
        Intent listIntent = new Intent("com.mivorio.dev731714.app796868.Audio623386.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio623386_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = playlistId;
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = Audio623386.this.getClass().getName();
        Audio623386_PlaylistManager.setCurrentPlaylist(expander.build());
        listIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623386_track_files);
        listIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623386_track_titles);
        listIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623386_track_descriptions);
        listIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623386_track_types);
        listIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        listIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(listIntent);
        startRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // A null view gives id 0, which matches no branch.
        int id = view != null ? view.getId() : 0;
        if (id == R.id.play) {
            // With a connected service, play hands this list to the service and plays its current
            // index, or row 0 without a list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                String action = audioService.getPlayAction();
                Intent i = new Intent(action, null, Audio623386.this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                i.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                String action = audioService.getPauseAction();
                Intent i = new Intent(action, null, Audio623386.this, audioService.getClass());
                startService(i);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                String action = audioService.getStopAction();
                Intent i = new Intent(action, null, Audio623386.this, audioService.getClass());
                startService(i);
            }

        } else if (id == R.id.prev) {
            // When this list is on the service the service moves to the previous track; otherwise
            // only this list's cursor moves and the rows are redrawn. Next works the same way
            // below.
            if (isPlaylistPlaying()) {
                String action = audioService.getPreviousAction();
                Intent i = new Intent(action, null, Audio623386.this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio623386.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                String action = audioService.getNextAction();
                Intent i = new Intent(action, null, Audio623386.this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceTrigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio623386.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast for each.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    /**
     * Share is put in the toolbar when enabled and removed otherwise. The refresh item is stored
     * for the progress helpers, and a spinner asked for earlier is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument super call comes from MivorioActivity.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs before each showing of the menu, checking the sub-menu entry for the current shuffle
     * and repeat modes; anything other than SEQUENTIAL counts as shuffle on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeItem;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItem = R.id.shuffle_mode_off;
                } else {
                    modeItem = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(modeItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeItem;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        modeItem = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        modeItem = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        modeItem = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(modeItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled return true; the rest, including the shuffle entries and repeat
     * entries without a playlist, go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Goto-current-track only shows a no-current-track message.
                Toast.makeText(Audio623386.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                // The scroll is saved first, so updateAdapter restores it once the expanded list
                // arrives.
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case R.id.stop:
                // Stop player, if any.
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent playlistIntent = new Intent(action, null, Audio623386.this, audioService.getClass());
                    startService(playlistIntent);
                }
                handled = true;
                break;
            // The message comes from the service's now-playing text when it is prepared, ignoring
            // the no_track text, plus the URI of a remote item; otherwise from describeTrack for
            // this list's current item; and last from the station name for artResId.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(Audio623386.this, artResId));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(i);
                handled = true;
            }
            break;
        }
        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row index, set by onCreateContextMenu; the group id picks the
        // action.
        int position = item.getItemId();
        // An id of -1 carries no row, so the superclass handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 6 and 1 to 4 are the entries added by onCreateContextMenu; the higher
                // groups run the cache and player actions below with the same row id.
                case 6:  // track info
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            Audio623386.this.showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                case 1:  // ringtone
                    // Each sound action is gated by its switch; write-settings access is needed
                    // first, then storage permission through applyWithPermission.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applyWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 2:  // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                case 3:  // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                case 4:  // share
                    if (shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String message = describeTrack(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, StationNames.getName(Audio623386.this, artResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Builds a play request for the row with its playlist id, the manager's action
                // prefix, the title and a PendingIntent for loading PLAYLIST_FILE, wraps it in a
                // PendingIntent and gives it to the cache service with the download. Each
                // PendingIntent takes its own RequestCodes.next() value, so the platform keeps the
                // two apart. Live streams and items that can't be cached are skipped.
                case 11:  // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentList = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, Audio623386.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                            if (currentList != null) {
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", currentList.id);
                            }
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio623386_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio623386_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues a download without auto-play, directly on a bound cache service or
                // through a DOWNLOAD intent.
                case 12:  // queue download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 13:  // cancel download
                    // Cancelling needs a bound cache service; otherwise nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                case 14:
                case 15: {  // play
                    this.playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                // Pause and stop act only when the row is the current track of this list on the
                // service; other rows are ignored.
                case 16: {  // pause
                    if (this.audioService != null && playlist != null && playlist.hasSameId(this.audioService.getPlaylist())
                            && playlist.isCurrent(position)) {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoResume(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, Audio623386.this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: {  // stop
                    if (this.audioService != null && playlist != null && playlist.hasSameId(this.audioService.getPlaylist())
                            && playlist.isCurrent(position)) {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoResume(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, Audio623386.this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // The current track is sought to 0 on the service; any other row only has its
                // saved playback position reset in the cache. The rows are redrawn when either
                // happened.
                case 18: {  // rewind
                    if (this.audioService != null && playlist != null) {
                        boolean handled = false;
                        if (playlist.hasSameId(this.audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            this.audioService.playerType = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            }
                            handled = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file, directly or through a DELETE intent when the cache
                // service isn't bound.
                case 19:  // delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Opens the system screen where the user allows this package to modify system settings, with
     * request code 50, which onActivityResult matches. The pending action and row are kept; only
     * OK opens the screen, anything else drops them.
     */
    private void requestWriteSettings(final int requestCode, final int rowIndex) {
        permissionRequestCode = requestCode;
        pendingRingtoneIndex = rowIndex;
        showAlertDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                        startActivityForResult(intent, 50);
                        break;

                    case -2:
                        permissionRequestCode = -1;
                        pendingRingtoneIndex = -1;
                        break;

                    default:
                        permissionRequestCode = -1;
                        pendingRingtoneIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneIndex = -1;
            }
        });
    }

    // This is called when returning from Write Settings dialog
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code isn't used; write access is checked again, and when granted the pending
        // action continues through the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneIndex != -1) {
                    applyWithPermission(permissionRequestCode, pendingRingtoneIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Called once the external storage permission is available
    private void setRingtone(int rowIndex, int ringtoneType) {
        // Refuses with a toast when external storage isn't mounted, the playlist or row is
        // missing, the item is a live stream, or a ringtone is asked for on a device without phone
        // service; otherwise SetRingtoneService gets the item, the playlist folder and the type.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(rowIndex)) {
                    item = playlist.getItem(rowIndex);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(Audio623386.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio623386.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(Audio623386.this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(Audio623386.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Codes 1 to 3 finish the pending sound action only when the first result is a grant; an empty
     * result array does nothing. The pending fields are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingRingtoneIndex = -1;
    }

    // This class will handle status updates from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both outcomes are received but leave the screen unchanged.
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to update

            } else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to update
            }
        }
    }

    // This class will handle status updates from PlaylistManager service
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio623386.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // inPlace is computed against the old list before it is replaced: true when the
                // service has no list or holds a list with the same id.
                boolean inPlace = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                // The modes are read before the swap and put on the new list, so the loaded file
                // doesn't override the current choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio623386_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is reconciled before updateAdapter runs any auto-play, and the
                    // indicators are redrawn after the new list carries the modes.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved straight after loading; a PLAYLIST_SAVED broadcast is ignored by this
                    // receiver.
                    savePlaylist();
                    if (inPlace) {
                        audioService.setPlaylist(Audio623386.this.playlist);
                        audioService.playerType = 0;
                    }
                    updateControls();
                    // Same blink rule as onServiceConnected: only for this list paused on the
                    // service.
                    if (!(audioService == null || !isPlaylistPlaying() || audioService.getPlaybackState() != AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev731714.app796868.Audio623386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is rebuilt by expansion.
                expandPlaylist();

            } else if ("com.mivorio.dev731714.app796868.Audio623386.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean inPlace = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio623386_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (inPlace) {
                        audioService.setPlaylist(Audio623386.this.playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner stops whether or not a list came back.
                stopRefreshProgress();

            } else if ("com.mivorio.dev731714.app796868.Audio623386.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist saved, ignore

            } else if ("com.mivorio.dev731714.app796868.Audio623386.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; valueOf throws for a status name that
                // isn't a PlaylistStatus constant.
                String status = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file is checked against the files on disk; any other change redraws
            // the rows' cache state.
            if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            } else if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // activity must be set before execute, since doInBackground reads through it.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    // This class will handle status updates from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every player broadcast is ignored while the service holds another list, so another
            // list's playback never changes these controls.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String valueName = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(valueName)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped: {
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // Clear the track title unless it already shows "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // updateControls rereads the duration and restarts the once-a-second progress
                    // updates.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        // Keep track counter showing / blinking
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so each can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // updateControls sets from the service's duration.
                    int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text while the player is stopped
                // clears the title instead, unless no_track is already shown. Example: stopped
                // with "Song" showing gives "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
                // Title updates arrive with NOW_PLAYING_TEXT_CHANGED

            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll is saved on every pause so a restart returns to the same rows.
        saveListScroll();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed: EXPANDED expands again, SAVED loads with a
        // 86400000 ms (24 hour) maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio623386_PlaylistManager.getStatus(Audio623386.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // pendingItem is saved only while a fetch is pending; onCreate then sets autoRun and loads
        // the playlist with a zero maximum age.
        if (pendingItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        bundle.putString(LAST_BAD_HTML_WORKAROUND_KEY, lastBadUrl);
        bundle.putBoolean(SHOWING_TRACK_INFO_WORKAROUND_KEY, showingTrackInfo);
        // The dialog's scroll position is read from the live view, so a restored dialog reopens at
        // the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE, trackTitle);
        bundle.putString(TRACK_INFO_ALBUM, trackAlbum);
        bundle.putString(TRACK_INFO_ARTIST, trackArtist);
        bundle.putString(TRACK_INFO_YEAR, trackYear);
        bundle.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION, trackDescription);
        bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgress);
        bundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The preferred playback mode is read on each start.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // Binds with the START action; bindPending stays set until onStop, so repeated starts
        // before the connection arrives don't bind twice.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, Audio623386.this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // start.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, Audio623386.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once and set to null in onStop, so every start registers a
        // new one with the local broadcast manager made in onCreate.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio623386.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio623386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio623386.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio623386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio623386.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Controls are refreshed here even before the service connects; onServiceConnected
        // refreshes them again.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saved only when expandable and the manager isn't already saving or expanding.
        if (playlistExpandable && !Audio623386_PlaylistManager.isSavingOrExpanding(Audio623386.this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind only when bound or a bind is pending, since unbinding a connection never bound
        // throws IllegalArgumentException. bindPending is cleared so the next onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // titleView and seekBar are cleared so the next setTrackTitle and updateControls look the
        // views up again; stopRefreshProgress also clears startProgress.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Created before any other setup because onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio623386_activity_title);

        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null) {
            // The stub inflates the music controls; NO_ID lets the inflated root keep the id from
            // its layout. A null result hides the stub.
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View stubView = controlStub.inflate();
            if (stubView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list uses a vertical LinearLayoutManager kept in layoutManager for saving and
        // restoring scroll.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean autoRun = false;
        // Restores the track-info dialog state, the title text and the refresh flags; a saved
        // pendingItem means a metadata fetch was in progress.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO_WORKAROUND_KEY);
            lastBadUrl = bundle.getString(LAST_BAD_HTML_WORKAROUND_KEY);
            pendingItem = (AudioItem)bundle.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                autoRun = true;
            }
            trackTitle = bundle.getString(TRACK_INFO_TITLE);
            trackAlbum = bundle.getString(TRACK_INFO_ALBUM);
            trackArtist = bundle.getString(TRACK_INFO_ARTIST);
            trackYear = bundle.getString(TRACK_INFO_YEAR);
            trackShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgress = bundle.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = bundle.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent's AutoPlayTrack index applies only on a fresh start, never on a
            // restore.
            autoPlayTrackIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (bundle == null && !fromNotification);  // Do not auto-continue on rotate or when opened from the notification
        // When the manager is idle an expandable list is loaded with a 24 hour maximum age, or a
        // zero one when a track-info fetch or dialog is being restored; otherwise the list is
        // built at once from the resource arrays. When the manager is busy its broadcast delivers
        // the list, and a running expansion shows the spinner.
        if (!Audio623386_PlaylistManager.isLoadingOrExpanding(Audio623386.this)) {
            playlistExpandable = Playlist.isExpandable(Audio623386.this, R.array.Audio623386_track_types, R.array.Audio623386_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long cacheDuration;
                if (!autoRun && !showingTrackInfo) {
                    cacheDuration = 1000 * 60 * 60 * 24;  // 24 hours
                } else {
                    cacheDuration = 0;
                }
                loadPlaylist(cacheDuration);
            } else {
                String playlistId = "Audio623386/playlist_145";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.templateName = playlistId;
                expander = expander.fromResources(this, R.array.Audio623386_track_files, R.array.Audio623386_track_titles, R.array.Audio623386_track_descriptions, R.array.Audio623386_track_types);
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = Audio623386.this.getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        } else {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(Audio623386.this, R.array.Audio623386_track_types, R.array.Audio623386_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio623386_PlaylistManager.isExpanding(Audio623386.this)) {
                startRefreshProgress();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, layout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationIndex = display.getRotation();
        }

        // -1 makes applyThemeColors take the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Ads are set up again in the same layout once the delayed load is signalled.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, layout);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog keeps its view in trackInfoView, which onPrepareDialog fills and
        // onSaveInstanceState reads; OK and cancel both clear showingTrackInfo.
        final Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) { showingTrackInfo = false; }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) { showingTrackInfo = false; }
                    }).create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                // Cancelling the progress dialog cancels the running info task and removes the
                // dialog; with no task running it does nothing further.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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
     * A null URL never counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Runs on every showDialog, so the info dialog shows whatever showTrackInfo stored last; each
     * section's heading, line and text are hidden when its value is null or empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it applies after the text has been laid out;
                            // trackInfoScrollY is 0 for new info or the restored position.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }

        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // The progress dialog starts the fetch: a live stream URL not known to be bad goes to
            // ShoutcastInfoTask and a known bad one gets empty info at once; an asset is read by
            // AssetInfoTask and any other item by StreamInfoTask. Each task's listener calls
            // showTrackInfo, which removes this dialog.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoUpdated(StreamMetadata trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfoUpdated(StreamMetadata trackInfo) {
                            showTrackInfo(item, trackInfo);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // Example: folder "music" and uri "a.mp3" give the asset path
                                // "music/a.mp3".
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask remoteTask = new StreamInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch colour, so the controls' background stays; the text colour is applied
        // either way.
        if (color != -1) {
            swatchColor = color;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * With -1 the active colour comes from the toolbar theme's control colour, else from the given
     * colour, and the inactive colour is derived from it. Play, pause, previous, next and the
     * texts take the active colour, the shuffle and repeat indicators the inactive one until their
     * update methods recolour them by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, theme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int theme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, theme), primaryColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        ImageView buttonImage = (ImageView) findViewById(R.id.prev);
        if (buttonImage != null) {
            buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView) findViewById(R.id.next);
        if (buttonImage != null) {
            buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonImage != null) {
            buttonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonImage != null) {
            buttonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and the pending request dropped before the activity goes;
        // blinker stops its timer.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * The seek bar is enabled only while this list is on the service. Once prepared, its maximum
     * is the duration and its progress the position, with -1 shown as 0:00; the title is refreshed
     * only when none is shown yet or it shows no_track. Otherwise every control is reset to
     * no_track and the rows redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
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
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // progressRunnable then updates the bar every 1000 ms while the player
                        // keeps playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call; a user drag seeks the player only when this
                // list is on it, while the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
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
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service reports playing, so the updates end once
     * playback stops or pauses.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Acts only once currentTimeView has been looked up; the label is left visible.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour; SHUFFLE keeps the current icon and
     * takes the active colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton buttonView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            buttonView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Used when the player stops: the bar and current time return to zero while the total time
     * stays.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
}
