/*
 * Runs a player screen for one playlist. It builds or loads that playlist from resource arrays,
 * shows it in a RecyclerView, and drives a bound AudioService through intents and direct calls,
 * mirroring the service's state in the seek bar, time labels, title and play/pause buttons. A
 * second bound service keeps records of downloaded copies of tracks, and CacheSyncTask reconciles
 * those records with files on disk and with what the player is doing. Loading, expanding and
 * saving the playlist are handed to Audio621953_PlaylistManager, whose results come back as local
 * broadcasts; receivers and bindings are set up in onStart and released in onStop. Shuffle and
 * repeat choices are stored in preferences, and the stored choice wins over the playlist's and the
 * service's own modes.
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

import com.mivorio.dev731714.app796868.AudioService.PlaybackState;
import com.mivorio.dev731714.app796868.CacheItem.CacheState;
import com.mivorio.dev731714.app796868.Playlist.RepeatMode;
import com.mivorio.dev731714.app796868.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for control-button clicks, row clicks and row context menus,
 * which is why refreshPlaylistView passes this three times to the PlaylistAdapter constructor.
 */
public class Audio621953 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean debugMode = true;

    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady and painted onto the
     * music-controls bar.
     */
    private int toolbarColor;
    /**
     * Last text sent to setTrackTitle, kept even when the title view is not found. It is saved as
     * StatusText, restored in onCreate, and compared with the no_track string to decide whether a
     * stop or a stopped-player text change should blank the title.
     */
    private String statusText;

    /**
     * Local (in-process) broadcast manager; all four receivers are registered and unregistered
     * through it, so only broadcasts sent through LocalBroadcastManager in this process reach
     * them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Delegates to the shared static ParentChecker with this activity and the fixed key material.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Display rotation read in onCreate; -1 until the default display has been queried.
     */
    private int lastRotation = -1;

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621953_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases a fixed literal, so the result is the same string on every call.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The three receiver fields, plus cacheReceiver further down, are non-null only between
     * registration in onStart and unregistration in onStop; the null checks in onStart keep a
     * receiver from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Station index passed to StationNames.getName to build the fallback share text when no track
     * text can be built.
     */
    int streamId = -1;

    /**
     * Feature switches that decide which context-menu entries onCreateContextMenu adds;
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its share icon; when
     * false the share item is removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Track index asked for by the launching intent's AutoPlayTrack extra, or -1 for none. It is
     * cleared to -1 once either onServiceConnected or refreshPlaylistView has tried to play it, so
     * autoplay is attempted once.
     */
    private int autoPlayTrack = -1;
    /**
     * Set on a fresh launch that did not come from a notification; the first of onServiceConnected
     * or refreshPlaylistView that has both a playlist and a service may then start track 0, after
     * which the flag is cleared.
     */
    private boolean autoPlayPending;
    private Playlist playlist;
    /**
     * True when the track resource arrays need expanding by the playlist manager. It picks the
     * load path in onCreate, makes onStop save the playlist, and makes onRestart reload or
     * re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * refreshNeeded keeps the Refresh menu item in the menu. progressPending records that a
     * refresh spinner was asked for before the menu item existed, so onCreateOptionsMenu can start
     * it once the item is created.
     */
    private boolean refreshNeeded;
    private boolean progressPending;
    private MenuItem refreshItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Second step of the ringtone flow, reached once write-settings access is available.
     * ringtoneType is 1 for ringtone, 2 for notification and 3 for alarm. The same number doubles
     * as the storage-permission request code, so onRequestPermissionsResult can tell which sound
     * type to set.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int track) {

        // The request is remembered in fields because the permission answer arrives later in a
        // separate callback, and that callback needs the track index.
        pendingRequestType = ringtoneType;
        pendingTrackIndex = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // When Android says a rationale should be shown, the explanation dialog comes first;
            // OK asks for the permission and Cancel or dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestType still holds the 1–3 type here, so it
                                    // becomes the request code that onRequestPermissionsResult
                                    // switches on.
                                    ActivityCompat.requestPermissions(Audio621953.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No rationale needed, so the system prompt is shown straight away, again with the
                // sound type (1–3) as request code.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        } else {
            // Permission already granted: the 1/2/3 code is mapped to the RingtoneManager type and
            // the pending request is cleared at once. Any other code sets nothing.
            switch (ringtoneType) {
                case 1:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is in milliseconds
     * and goes in the MAX_AGE_MILLISECS extra. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {

        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621953.PlaylistManager.action.LOAD", null,
                this, Audio621953_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621953_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Seek-bar ticker. Each run copies the service position into the seek bar and the current-time
     * label, then reposts itself on the seek bar one second later while the service is still
     * playing. It stops on its own once playback stops, or once onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position. The bar still receives
                    // -1, but the label shows 0:00 instead of a formatted time.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share and now-playing line for one item. With title Song, artist A and genre G
     * but no album, the text becomes Song (A, G). A remote item then gets a space and its uri
     * appended. The result is wrapped in the listening_to string resource, or is empty when there
     * is no text at all.
     */
    private String buildNowPlayingText(AudioItem item) {

        String text = "";

        if (item != null) {
            text = item.title;
            // Without a title, the uri alone is used and artist, album, genre and the remote
            // suffix are not added.
            if (text == null || text.length() == 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String genre = item.genre;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveGenre = (genre != null && genre.length() > 0);

                // Only fields that are non-empty are joined, separated by commas inside one pair
                // of brackets. For example, album B alone gives Song (B), and artist A with album
                // B gives Song (A, B).
                if (haveArtist || haveAlbum || haveGenre) {
                    text += " (";

                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveGenre) {
                            text += ", " + genre;
                        }
                    } else {
                        if (haveAlbum) {
                            text += album;
                            if (haveGenre) {
                                text += ", " + genre;
                            }
                        } else {
                            if (haveGenre) {
                                text += genre;
                            }
                        }
                    }

                    text += ")";
                }
                // For remote items the address is appended so the shared text contains a playable
                // link.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }

        // An empty text stays empty, so callers can detect it and fall back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }


    /**
     * Player service instance taken from the binder in onServiceConnected. It is null before
     * binding and after onDestroy, so every use is null-checked.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    volatile String lastBadHtml;

    /**
     * Sound type (1–3) and track index of a ringtone request that is waiting for a permission
     * answer; both are -1 when nothing is waiting. They must stay set across the write-settings
     * screen and the storage-permission prompt.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Playback mode read from PodcastPreferences on every onStart.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;


    /**
     * One Toast reused by showToast, so a new message replaces the previous one instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Tints for active and inactive controls. applyToolbarColors, which onCreate calls, overwrites
     * both before the indicators are drawn.
     */
    private int accentColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;

    /**
     * serviceBound is true between onServiceConnected and unbinding. bindingPending is true from
     * bindService until onStop, covering the gap before the connection arrives, so onStart does
     * not bind twice and onStop unbinds whenever a bind was issued.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;

    /**
     * Receives the player service and reconciles it with this screen. It refreshes the controls,
     * restarts blinking for a paused track of this playlist, shares the playlist with the service,
     * and then performs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder carries the service through serviceReference; the cast assumes
            // AudioService is the bound service, as the bind intents in onStart and playTrack ask
            // for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            // A paused track of this playlist shows a blinking current-time label, which has to be
            // restarted after every new binding.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // An empty service gets this playlist. A service already holding a playlist with the
            // same id keeps its own instance, and the activity and adapter switch to it so both
            // sides see one shared current index. A service holding another playlist is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();
                if (service_playlist == null || service_playlist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Same id: the service's instance replaces the local one so track changes made
                    // by the service show up in the list without copying.
                    if (playlist.hasSameId(service_playlist)) {
                        playlist = service_playlist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service_playlist);
                        }
                    }
                }

                // Autoplay must not interrupt the user. It is allowed when the player is stopped,
                // or when it is paused on a different playlist; a pause inside this playlist is
                // left alone.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                // A specific requested track wins over the generic start-at-0 request. Both flags
                // are cleared whether or not playback started, so autoplay is attempted only once.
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

            // Indicators are redrawn after binding because getShuffleMode and getRepeatMode may
            // now fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Holds the return value of bindService, so a refused bind leaves it false and onStart will
     * try again on the next start.
     */
    private boolean cacheBound;

    /**
     * Receives the cache service, points it at its data files, gives it to the list adapter for
     * per-row cache state, and starts a reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected first, then this screen's own cache file is merged
            // into it, before any row reads cache records.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio621953_cache.dat");

            // the rows show the tracks' cache state
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheService makes isCachedFilePresent report false and makes the
            // context-menu cases fall back to sending intents to the cache service.
            cacheService = null;
            cacheHelper = null;
        }
    };

    /**
     * The running reconciliation task, if any; startCacheSync replaces it and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        // cancel(true) may interrupt the old task; its loop also checks isCancelled between items,
        // and onPostExecute is skipped for a cancelled task, so it does not redraw the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    // True when caching is on and the cached file of the given name exists on disk.
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Background reconciliation of cache records against files on disk and the player state. It
     * reads the owner's fields from a worker thread and returns whether any record changed. The
     * result goes back as an autoboxed Boolean, which onPostExecute unboxes to decide whether the
     * list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio621953 owner;

        @Override
        protected Object doInBackground(Object[] params) {

            boolean changed = false;
            Playlist currentPlaylist = owner.playlist;
            // Without a playlist or a cache service there is nothing to check, and false is
            // returned so no redraw happens.
            if (currentPlaylist == null || owner.cacheService == null) {
                if (currentPlaylist != null) {
                    AudioCacheService service = owner.cacheService;
                }
                return changed;
            }
            // With caching turned off, no file counts as present, so every record marked
            // downloaded gets reset in the checks below.
            boolean cacheOn = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isDownloaderEnabled();

            AudioService playerService = owner.audioService;
            if (playerService != null) {

                // The player's current item only counts when the service plays this same playlist;
                // otherwise an empty item is used, and the per-item playing checks below treat no
                // row as current.
                boolean playingCurrent = currentPlaylist.hasSameId(playerService.getPlaylist());
                AudioItem current = playingCurrent ? playerService.getCurrentItem() : AudioItem.empty();
                int count = currentPlaylist.size();

                // The loop stops early once the task is cancelled, leaving later items unchecked
                // until the next pass.
                for (int i = 0; i < count && !isCancelled(); i++) {

                    AudioItem item = currentPlaylist.getItem(i);
                    if (item == null) continue;

                    String uri = item.uri;
                    boolean currentItem = item.isSameTrack(current);

                    if (owner.cacheService.containsItem(uri)) {
                        CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                        // Two repairs keep the downloaded flag and the DOWNLOADED state consistent
                        // with the disk. A flagged item whose file is gone loses its flag. An item
                        // in DOWNLOADED state without the flag gets the flag when its file exists,
                        // or is reset to NONE when it does not.
                        if (cacheItem.downloaded) {
                            boolean cachedFile = cacheOn && owner.isCachedFilePresent(cacheItem.fileName);
                            if (!cachedFile) {
                                owner.cacheService.setCompleted(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheState.DOWNLOADED) {
                            boolean cachedFile = cacheOn && owner.isCachedFilePresent(cacheItem.fileName);
                            if (cachedFile) {
                                owner.cacheService.setCompleted(uri, true);
                            } else {
                                owner.cacheService.setStatus(uri, CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheState stateInList = cacheItem.state;
                        // With auto-download on, queued items that can be cached and are not live
                        // streams are handed to the download queue again.
                        if (autoDownload && stateInList == CacheState.QUEUED) {
                            if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                owner.cacheService.queueDownload(item.uri);
                            }
                        } else if (stateInList == CacheState.PLAYING || stateInList == CacheState.STREAMING) {
                            if (!playingCurrent || !currentItem) {
                                owner.cacheService.setStatus(uri, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The player's current track of this playlist then gets its live state:
                    // STREAMING or PLAYING while playing, depending on isStreaming, and PAUSED
                    // while paused. This runs whether or not the track has a cache record.
                    if (playingCurrent && currentItem) {
                        CacheState stateInService;
                        if (playerService.isPlaying()) {
                            if (playerService.isStreaming()) {
                                stateInService = CacheState.STREAMING;
                            } else {
                                stateInService = CacheState.PLAYING;
                            }
                        } else {
                            // Neither playing nor paused, for example stopped or preparing, leaves
                            // the record as it is.
                            if (!playerService.isPaused()) {
                                continue;
                            }
                            stateInService = CacheState.PAUSED;
                        }
                        owner.cacheService.setStatus(uri, stateInService);
                        changed = true;
                    }
                }
            } else {
                // Without a bound player only the disk checks run; playing states are not touched.
                int count = currentPlaylist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = currentPlaylist.getItem(i);
                    if (item == null) continue;

                    String uri = item.uri;

                    if (owner.cacheService.containsItem(uri)) {
                        CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                        if (cacheItem.downloaded) {
                            boolean cachedFile = cacheOn && owner.isCachedFilePresent(cacheItem.fileName);
                            if (!cachedFile) {
                                owner.cacheService.setCompleted(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheState.DOWNLOADED) {
                            boolean cachedFile = cacheOn && owner.isCachedFilePresent(cacheItem.fileName);
                            if (cachedFile) {
                                owner.cacheService.setCompleted(uri, true);
                            } else {
                                owner.cacheService.setStatus(uri, CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background result is unboxed here; the list is redrawn only when something
            // changed and the task was not cancelled.
            boolean changed = (boolean) result;

            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    private PlaylistLoadTask cacheHelper;

    /**
     * View references found lazily by the set*Text helpers and updatePlayerUi; onStop nulls
     * seekBar and titleView so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * blinkView is the current-time label; the blinker toggles its visibility while playback is
     * paused.
     */
    private TextView blinkView;
    private boolean blinkOn;

    private ImageButton playButton;
    private ImageButton pauseButton;


    /**
     * Each tick flips the current-time label between visible and invisible. stopBlinking stops the
     * timer and leaves the label visible.
     */
    private BlinkTimer blinker  = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (blinkView != null) {
                blinkView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Empty or null text shows nothing. The single Toast is created on first use with an empty
     * text and then re-texted for each message.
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
     * Both buttons share one listener that switches on the button constant; back or outside
     * touches go to the cancel listener, so callers handle all three outcomes.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * First step of the ringtone flow when the app may not yet change system settings. The request
     * is stored, and after the user confirms, the system's write-settings screen for this package
     * opens. onActivityResult picks the request up again.
     */
    private void requestWriteSettingsPermission(final int setType, final int trackIndex) {

        pendingRequestType = setType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                                // Request code 50 ties the settings screen's result to the case in
                                // onActivityResult.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // The result code is ignored and access is checked again directly, so it does not
                // matter how the user left the settings screen. With access, the flow continues to
                // the storage-permission step; without it, the pending request is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1–3 are the sound types used in setRingtoneWithPermission. A granted result
     * sets that sound for the remembered track; a denied or empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every answer, including denials and codes handled
        // by super, so a later answer cannot reuse a stale track index.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Created on the main thread during construction, so posted runnables run on the main thread;
     * the track-info code uses it to change dialogs outside the current callback.
     */
    private final Handler handler = new Handler();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen, restores track-info and menu state after recreation, decides autoplay,
     * and gets the playlist by one of three paths. An expandable playlist is loaded through the
     * manager, a fixed one is built straight from the resource arrays, and a load already in
     * progress in the manager is waited for.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio621953_activity_title);

        // The music-controls stub is inflated with its own root id kept (NO_ID), so later
        // findViewById calls for R.id.music_controls find the inflated layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) btn.setOnClickListener(this);

        // The list is created here with no adapter; refreshPlaylistView attaches one once a
        // playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        // After recreation, an open track-info dialog, a fetch in progress (pendingItem), the
        // dialog's contents and scroll position, the title text and the refresh-menu flags are all
        // brought back from the saved state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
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
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra only counts on a fresh start; after recreation the same
            // intent would otherwise start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Generic autoplay is wanted only on a fresh launch that did not come from the playback
        // notification.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // A new load is started only when the manager is not already loading or expanding, for
        // example after a rotation during a load, so two loads never run at once.
        if (!Audio621953_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio621953_track_types,
                                            R.array.Audio621953_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // With a track-info dialog open or its fetch pending, maxAge 0 is sent; otherwise
                // 1000·60·60·24 = 86,400,000 ms, i.e. 24 hours, is sent as the maximum age.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0L : 1000 * 60 * 60 * 24;
                startPlaylistLoad(maxAge);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, stamped
                // with the stored shuffle and repeat modes and this class name, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.templateName = "Audio621953/playlist_12";
                Playlist.PlaylistExpander loaded = builder.fromResources(this,
                                     R.array.Audio621953_track_files,
                                     R.array.Audio621953_track_titles,
                                     R.array.Audio621953_track_descriptions,
                                     R.array.Audio621953_track_types);
                loaded.source = Playlist.Source.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = getClass().getName();
                playlist = loaded.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is still busy, the expandable flag is recomputed only on a fresh
            // start, since a restored state already carries it; the spinner is shown if the
            // manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio621953_track_types,
                                                R.array.Audio621953_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio621953_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors take its colours from the toolbar theme until a
        // swatch arrives through onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes. These come from
     * preferences first, so the menu agrees with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the On entry.
                int id = getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate Getting track info progress.
     * Their contents are filled in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and forgets the item,
                        // so its result is not shown. The dialog is removed rather than dismissed
                        // so it is created fresh next time.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    private View trackInfoView;
    boolean showingTrackInfo;

    /**
     * Fills dialog 2 from the track* fields. For dialog 3 it starts the fetch for pendingItem,
     * whose listener later calls showTrackInfo, which replaces dialog 3 with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Contents are filled only while showingTrackInfo is set; an empty field hides its
                // heading, divider line and text so no empty section is shown. The same pattern
                // repeats for each field.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            title.setText(trackTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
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
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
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
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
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
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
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
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out. Restoring it any earlier would scroll a view whose height is
                            // not known yet, losing the position saved across rotation.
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
                break;
            case 3:
                // pendingItem is null when the item could not be restored; in that case the
                // progress dialog is removed and a toast says the info is unavailable.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are queried with ShoutcastInfoTask. A stream whose last query
                    // returned nothing, whose uri is stored in lastBadHtml, is not queried again
                    // and gets empty info at once.
                    if (item.trackType.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoListener listener = new TrackInfoListener() {
                                @Override
                                public void onTrackInfoUpdated(StreamMetadata info) {
                                    // An empty or missing result marks this stream's uri as bad so
                                    // the next request for it skips the network.
                                    if (info == null || info == StreamMetadata.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };

                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            loadTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoUpdated(StreamMetadata info) {
                                showTrackInfo(item, info);
                            }
                        };

                        // Asset tracks are read through a file descriptor on the bundled file. The
                        // playlist folder is prefixed when set; for example, folder tracks and uri
                        // intro.mp3 open tracks/intro.mp3.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            loadTask = task;

                            try {
                                String fileName = item.uri;
                                String path = playlist != null ? playlist.folder : null;
                                if (path != null && !"".equals(path)) {
                                    fileName = path + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                loadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            String info = "";
                                            if (item.title != null && item.title.length() > 0) {
                                                info += item.title;
                                            } else {
                                                info += item.uri;
                                            }
                                            trackTitle = info;
                                            trackShoutcast = "";
                                            trackArtist = "";
                                            trackAlbum = "";
                                            trackYear = "";
                                            trackDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other non-live item is read from its uri with StreamInfoTask.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            loadTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio621953.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Inflates the list menu. The share item is pinned to the toolbar when enabled, and the
     * refresh item is kept only for expandable playlists, with its reference stored so the spinner
     * can be started later.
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner asked for before the menu existed, during onCreate or restored from saved
            // state, is started now that the refresh item exists.
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The shuffle cases leave handled false, so super also receives those items. The repeat cases
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Refresh keeps the list's scroll position and asks the manager to rebuild the
            // playlist from the resource arrays; the spinner runs until PLAYLIST_EXPANDED or an
            // expanding error arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as an intent to the service's own class and stop action rather
                    // than by a direct call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:

                String text = "";
                // With a prepared player the service's now-playing text is used, ignoring the
                // placeholder no_track text, and a remote item's uri is appended. Otherwise the
                // text is built from this playlist's current item, if it has one.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(currentItem);
                    }
                }

                // When no track text could be built, the share text falls back to the station
                // name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, streamId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(sendIntent);

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * progressPending stays true when the refresh item does not exist yet, so onCreateOptionsMenu
     * can start the spinner when it creates the item.
     */
    private void startRefreshProgress() {
        progressPending = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Context menu for one row. Each entry's group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and its item id is the row index, which
     * onContextItemSelected decodes. Invalid indices get no menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires canSetRingtone, so devices without a phone radio do
            // not offer it.
            if (ringtoneAllowed && canSetRingtone()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id the action; an id of -1 goes to super.
        // Cases that build an intent start it once after the switch.
        int track = item.getItemId();
        if (track != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                // Track info: the item is remembered and the progress dialog opened; its
                // onPrepareDialog starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem itemInfo = playlist.getItem(track);
                        if (itemInfo != null) {
                            pendingItem = itemInfo;
                            showDialog(3);
                        }
                    }
                    break;
                // Sound cases 1–3 check write-settings access first. Without it the user is sent
                // to the settings screen and the flow resumes in onActivityResult; with it the
                // flow goes on to the storage-permission step.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, track);
                        } else {
                            requestWriteSettingsPermission(1, track);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, track);
                        } else {
                            requestWriteSettingsPermission(2, track);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, track);
                        } else {
                            requestWriteSettingsPermission(3, track);
                        }
                    }
                    break;
                // Share builds the same text as the now-playing line, falling back to the station
                // name, and sends it as plain text; an invalid row or a missing playlist shows an
                // error toast instead.
                case 4:
                    if (shareAllowed) {

                        Intent sendIntent = null;
                        String text;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(track);
                            if (audioItem == null) {
                                text = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                            } else {
                                text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationNames.getName(this, streamId));
                                }
                                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                        } else {
                            text = getString(R.string.error_no_playlist);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Download and play: cacheable, non-live items get a play PendingIntent for that
                // track in this playlist. The cache fires it when the download finishes, either
                // through the bound cache service or through a DOWNLOAD intent with AUTOPLAY set
                // when unbound.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.trackType.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from
                                // RequestCodes.next. PendingIntents differing only in extras would
                                // otherwise be matched as one and reuse the older extras.
                                int playRequestCode = RequestCodes.next();
                                Playlist current =  playlist;
                                String itemTitle = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", track);
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                                if (current != null) {
                                    playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", current.id);
                                }
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio621953_PlaylistManager.getKeyPrefix());
                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", itemTitle);
                                }
                                // A pending playlist-load request travels with the play intent so
                                // the saved playlist can be loaded again later.
                                Intent loadIntent = Audio621953_PlaylistManager.createLoadIntent(this, "Audio621953_playlist.json");
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent action = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                                if (action != null) {

                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, action);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", action);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Queue download: live streams are skipped. When the cache service is unbound, a
                // DOWNLOAD intent without autoplay is started after the switch.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (audioItem.trackType.isLiveStream()) {
                                break;
                            }

                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            } else {
                                cacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancel download only works through a bound cache service.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both play groups start the chosen track through playTrack.
                case 14:
                case 15:
                    playTrack(track);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop only act when the service holds this playlist and the row is its
                // current track; the intent is started after the switch.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(track)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(track)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                    }
                    break;
                // Restart from the beginning: the current track of this playlist is also sought to
                // 0 in the player. For any track, the cache's stored resume position is reset to
                // 0, then the list is redrawn.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(track)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(track), 0);
                            }
                            refresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(track), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete cached copy: uses the bound cache service directly, or starts a DELETE
                // intent for the uri when unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            if (intent != null) {
                startService(intent);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Handles the player bar buttons. Previous and next either tell the service, when it holds
     * this playlist, or just move the list's own cursor. Play hands the playlist to the service
     * and plays the current index.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            Intent intent;

            int id = view.getId();
            if (id == R.id.prev) {

                // When the service holds another playlist, only the local cursor moves and the
                // rows are redrawn, so the other playback is not disturbed.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, track 0 is requested.
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", track);
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {

                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {

                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.next) {

                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {

                // The shuffle button toggles between sequential and shuffle; the repeat button
                // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step showing a toast.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Saves the track-info dialog and fetch state, the dialog text and scroll position, the
     * refresh-menu flags and the title text; onCreate reads the same keys back, so the key strings
     * must match on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the dialog is showing; otherwise the last stored
        // value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The three text setters find their view on first use and cache it; a missing view makes them
     * do nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (blinkView == null) {
            blinkView = (TextView) findViewById(R.id.time_current);
        }
        if (blinkView != null) {
            blinkView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the saved state and the no_track
        // comparisons see the intended text.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Refreshes the playback mode, binds the player and cache services if not already bound or
     * binding, and registers the four local receivers; each is undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlaybackMode(this);

        // No new bind is issued while a bind is already pending, because onServiceConnected for
        // that bind is still to come.
        boolean binding = true;
        if (serviceBound || bindingPending) {
            binding = false;
        }

        if (binding) {
            bindingPending = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // bind to the cache service
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts cover state, now-playing text, position, track changes and errors;
        // AudioServiceReceiver ignores them unless the service holds this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio621953.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621953.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621953.PlaylistManager.broadcast.ERROR");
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

        // Updates the controls at once from whatever is known; they are updated again when the
        // service connects.
        updatePlayerUi();
    }

    /**
     * True whenever the service holds a playlist with this playlist's id, whatever the playback
     * state; it is false before binding or while there is no playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }

        boolean playing = playlist.hasSameId(audioService.getPlaylist());

        return playing;
    }

    /**
     * Scrolls to the first row saved in this activity's private preferences under listIndex, or to
     * 0 when nothing has been saved.
     */
    private void restoreListPosition() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, when no row is fully visible, is stored as
            // 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences.Editor editor;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int track = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", track);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before Android M no runtime permission is needed to change system settings, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Devices with no phone radio (PHONE_TYPE_NONE) cannot set a ringtone. A missing
     * TelephonyManager is treated as allowed.
     */
    private boolean canSetRingtone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return true;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Final step of the ringtone flow. It checks, in order, that external storage is mounted, that
     * a playlist and a valid item exist, that the item is not a live stream, and, for ringtones,
     * that the device has a phone. Each failure shows its own toast. The item, the playlist folder
     * and the sound type go to SetRingtoneService.
     */
    private void setRingtone(int track, int type) {

        if (!isExternalStorageMounted()) {
            String typeName = getRingtoneTypeName(type);
            String toastText = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            return;
        }

        String toastText;
        if (playlist == null) {
            toastText = getString(R.string.error_no_playlist);
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist.isValidIndex(track)) {
            item = playlist.getItem(track);
        }

        if (item == null) {
            toastText = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.trackType.isLiveStream()) {
            String typeName = getRingtoneTypeName(type);
            toastText = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            return;
        }

        if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
            toastText = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);

        }
        return getString(id);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and current track are saved on every pause, since a stop or
        // destruction may follow.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Cancels a running track-info fetch so its result is not delivered after the activity is
     * destroyed, then stops the blinking timer.
     */
    @Override
    public void onDestroy() {

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        pendingItem = null;

        audioService = null;

        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * reconciliation, unbinds both services and unregisters all four receivers. Every flag and
     * field is reset so the next onStart sets them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio621953_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindingPending is included so a bind whose connection has not arrived yet is still
        // released.
        if (serviceBound || bindingPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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

        // View references are dropped so updatePlayerUi and the setters look the views up again
        // after the next start; nulling seekBar also stops the progress ticker.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and clears progressPending, so a stopped activity does not restart
        // it from saved state.
        stopRefreshProgress();
    }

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
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the current
     * one, keeps the user's stored shuffle and repeat modes, and is shared with the service when
     * appropriate. A missing saved playlist triggers an expansion, and an expanding error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncService = true;

            // syncService is false when there is no service, or when the service holds a playlist
            // with a different id than the one shown before the load.
            if ("com.mivorio.dev731714.app796868.Audio621953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
                    syncService = false;
                }
                // Modes are read before the swap so the new playlist carries the user's stored
                // choices rather than whatever it was saved with.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio621953_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service's current track aligned with the new
                    // list; the new playlist is also saved, and handed to the service again when
                    // syncService allows.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }

            // No saved playlist was found, so it is rebuilt from the resource arrays by expanding.
            if ("com.mivorio.dev731714.app796868.Audio621953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same handling as a load, except the playlist is not saved here, because the expand
            // request asked the manager to save after expanding; the spinner is then stopped.
            if ("com.mivorio.dev731714.app796868.Audio621953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
                    syncService = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio621953_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }

            // Only ERROR broadcasts are examined. Their status extra is converted with
            // Enum.valueOf, and only ERROR_EXPANDING needs handling: it stops the spinner.
            if (!"com.mivorio.dev731714.app796868.Audio621953.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev731714.app796868.Audio621953.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    // Hands a newly loaded playlist to the service, keeping the current track when it is the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a playlist, it is kept if its id differs from the new one.
        // Otherwise the new playlist is pointed at the track the service is on, copies the
        // service's playback state, and replaces the service's list.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.verify();
                // When the service's list equals this activity's playlist field, no index search
                // is needed and only the playback state is copied.
                if (!current.isEqualTo(playlist)) {
                    if (!current.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The old current index is kept when it still names the item the service is
                    // playing. Otherwise the playing item is searched for in the new list, first
                    // as an item and then by uri. For example, if the playing file moved from row
                    // 3 to row 5 and the old index no longer matches, row 5 becomes current. An
                    // index not found, or out of range, leaves the new list's index unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Applies player broadcasts to the controls; all of them are ignored while the service holds a
     * different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");

                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                PlaybackState state = PlaybackState.valueOf(stateName);

                switch (state) {
                    // Stopped resets the seek bar, time and buttons, and stops blinking. The title
                    // is blanked unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new now-playing text and the pause button straight away,
                    // with the position at 0.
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
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the current-time label blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Rows are redrawn after every state change so each row's playing marker follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track text. A stopped service blanks the title
                // unless it already shows no_track, so a finished track's name does not linger.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title line.
                String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Stops the blink timer and leaves the label visible, so it is not left hidden mid-blink; it
     * does nothing until the label has been found.
     */
    private void stopBlinking() {
        if (blinker != null && blinkView != null) {
            blinker.stop();
            blinkView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pause button is shown only while playing a track of this playlist; otherwise the play
     * button is shown. The two buttons are never visible together.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. With this
     * playlist in the service, the bar is enabled and sized to the track duration; otherwise
     * everything is reset and the title shows no_track.
     */
    private void updatePlayerUi() {

        // The seek bar is looked up on every call, since onStop nulls the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are read only from a prepared player. A position or
                // duration of -1 is shown as 0:00, and the ticker is started while playing.
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is replaced with the service text only when no title has been set
                    // yet or it shows the no_track placeholder, so an error message or custom
                    // title is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    String timeText;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeText = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int total = audioService.getDuration();
                    timeText = total != -1 ? TimeFormatter.format(total) : "0:00";
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only when the service holds this playlist; the time
                // label follows the drag either way while a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int newValue, boolean fromUser) {

                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(newValue);
                                }
                                setCurrentTimeText(TimeFormatter.format(newValue));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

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
     * Registered in onStart and unregistered and nulled in onStop like the other receivers.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Stores the playlist in the manager's static slot before asking the manager to write it to
     * the JSON file.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621953.PlaylistManager.action.SAVE", null,
                this, Audio621953_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621953_playlist.json");

        Audio621953_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Plays one row. The list cursor moves first, so it updates even without a service. The row's
     * item must exist in the adapter and a service must be bound before the playlist is handed
     * over and a play intent for that index is sent.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;
        if (item == null) return;

        if (audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setAutoResume(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", track);
        startService(intent);

        // The title view is looked up again on the next update.
        titleView = null;

        // When not bound yet, the same play intent is used to bind, and onServiceConnected updates
        // the controls; when bound, they are updated now.
        if (!serviceBound) {
            bindingPending = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    /**
     * Negative indices, which a row click can report when the row has no position, are ignored.
     */
    @Override
    public void onItemClick(int i) {

        if (i < 0) {
            return;
        }

        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Contents of the track-info dialog; they are saved across recreation so the dialog reappears
     * unchanged.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    int trackInfoScrollY;

    /**
     * pendingItem is the item whose info is being fetched, and loadTask the running fetch; both
     * are cleared when the result arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask loadTask;

    /**
     * Receives a fetch result, possibly off the main thread, and posts the dialog swap to the
     * handler. The progress dialog 3 is removed, the track* fields are filled, and dialog 2 is
     * shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {

        loadTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);
                    String title;
                    String shoutcast;
                    // The empty-metadata singleton counts as no info, the same test the
                    // live-stream listener uses to mark a stream as bad.
                    boolean hasInfo = info != null && info != StreamMetadata.empty();
                    if (hasInfo && item.trackType.isLiveStream()) {

                        String nl = System.getProperty("line.separator");

                        // For streams with a current song, the title becomes the item title, a
                        // blank line, and the song; for example, a station with song X gives the
                        // station name, two line separators, then X.
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + nl + nl + info.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // The online flag and listener figures only exist for live-stream info.
                        // A file's info gives the item title and the file's tags.
                        if (info.status != 0) {
                            shoutcast = getString(R.string.metadata_status_online) + nl;
                        } else {
                            shoutcast = getString(R.string.metadata_status_offline) + nl;
                        }
                        // The listener, peak, maximum and bitrate figures are formatted through
                        // string resources, one per line.
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            nl +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            nl +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            nl +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }
                    trackTitle = title;
                    trackShoutcast = shoutcast;
                    trackArtist = hasInfo ? info.artist : "";
                    trackAlbum = hasInfo ? info.album : "";
                    trackYear = hasInfo ? info.year : "";
                    trackDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null uri except the one whose last live-stream fetch returned nothing.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * For expandable playlists, a restart re-expands when the manager last finished an expansion,
     * or reloads the saved file with a 24-hour (86,400,000 ms) maximum age when it last saved.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio621953_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {

                startPlaylistLoad(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * Ads are set up again in the content area once a delayed ad load is signalled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);
    }

    /**
     * Attaches a new adapter or swaps the playlist into the existing one, gives it the cache
     * service, starts reconciliation and restores the scroll position. It then runs the same
     * once-only autoplay rules as onServiceConnected, so autoplay happens in whichever of the two
     * runs with both playlist and service present.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621953));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        startCacheSync();

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Places a template playlist carrying the stored modes in the manager's static slot, then asks
     * the manager to fill it from the four resource arrays and save the result. PLAYLIST_EXPANDED
     * reports completion.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621953.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio621953_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.templateName = "Audio621953/playlist_12";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio621953_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio621953_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio621953_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio621953_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio621953_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621953_playlist.json");
        // Saving after expanding is why the EXPANDED handler does not save again.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's list, updates the indicator,
     * stores the mode under PLAYLIST_MODE and optionally toasts.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // When both names refer to one playlist instance, it has already been shuffled
                // above, so it is not shuffled a second time.
                if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences.Editor editor;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE is tinted with the accent colour and SEQUENTIAL with the dim colour; any other mode
     * resets the icon and dims it.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {

            int id;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    id = dimColor;
                    break;
                case SHUFFLE:
                    id = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(id, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and to this playlist, updates the indicator, stores
     * it under REPEAT_MODE and optionally toasts.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed; ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the plain icon, both in the accent colour.
     */
    private void updateRepeatIndicator(RepeatMode mode) {

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {

            int id;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    id = dimColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    id = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    id = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(id, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The stored preference wins. Because the loader defaults to SEQUENTIAL whenever preferences
     * exist, the playlist, service and built-in fallbacks apply only if getPrefs returns null.
     */
    private ShuffleMode getShuffleMode() {

        ShuffleMode mode = loadSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private RepeatMode getRepeatMode() {

        RepeatMode mode = loadSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Missing values default to SEQUENTIAL; a stored name that no longer matches an enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    private ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString =
                prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeString);
        }

        return null;
    }

    /**
     * Same as the shuffle loader, with OFF as the default and the REPEAT_MODE key.
     */
    private RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            return RepeatMode.valueOf(modeString);
        }

        return null;
    }

    /**
     * A named preferences file, separate from the activity-private preferences used for the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    private static final String PREFS_FILE_NAME = "com.mivorio.dev731714.app796868.AudioActivity";

    /**
     * A swatch of -1 means no background colour, so only the text colours are applied; alphaSwatch
     * goes to applyToolbarColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgbSwatch, int alphaSwatch) {
        if (rgbSwatch != -1) {
            toolbarColor = rgbSwatch;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(alphaSwatch);
    }

    /**
     * Sets the accent colour from the given text colour, or from the toolbar theme's control
     * colour when given -1. It derives the dim colour from the accent, then tints the play, pause,
     * previous and next buttons and the three labels with the accent, and the two mode indicators
     * with the dim colour.
     */
    private void applyToolbarColors(int toolbarTextColor) {

        // When the theme attribute resolves to 0, the previous accent colour is kept.
        if (toolbarTextColor == -1) {
            int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, toolbarTheme));
                accentColor = toolbarTextColor;
            }
        } else {
            accentColor = toolbarTextColor;
        }
        // The dim colour starts as the accent colour and is replaced by the theme's inactive
        // variant of it when a toolbar theme exists.
        dimColor = accentColor;

        int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, toolbarTheme), accentColor);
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
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
