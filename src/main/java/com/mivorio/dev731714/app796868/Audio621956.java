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

public class Audio621956 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Template name given to the PlaylistExpander built in expandPlaylist and to the one built in
     * onCreate's non-expandable path, so both kinds of playlist carry the same template.
     */
    private static final String PLAYLIST_ID = "Audio621956/playlist_13";
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Walks the playlist off the UI thread and brings the cache service's record for each track in
     * line with the cache files and, when the player is bound, with what the player is doing right
     * now. The Boolean result tells onPostExecute whether the rows must be redrawn. The activity
     * field has to be set before execute, as startCacheSync does, because every read goes through
     * it. Each loop checks isCancelled, so a cancelled task stops between tracks rather than
     * finishing the whole list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheSync right after construction; the task reads the playlist, the player
         * and the cache service through this reference.
         */
        Audio621956 activity;

        /**
         * A cancelled run gets this callback instead of onPostExecute, so nothing is redrawn for
         * it; a newer task started by startCacheSync does its own redraw.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Set as soon as any record is changed, so onPostExecute redraws the list at most once
            // per pass, however many tracks changed.
            boolean recyclerViewUpdateNeeded = false;
            Playlist playlist = activity.playlist;
            // With no playlist or no bound cache service there is nothing to reconcile, and the
            // task returns false.
            if (playlist != null && activity.cacheService != null) {
                boolean settingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloaderEnabled();
                AudioService playerService = activity.service;
                if (playerService != null) {
                    // Play states are applied only when the player is working on a playlist with
                    // the same id; otherwise currentItem is AudioItem.empty(), and every later use
                    // of isCurrentItem is paired with a samePlaylist check, so it has no effect.
                    boolean samePlaylist = playlist.hasSameId(playerService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? playerService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The loop stops early once the task is cancelled, which happens when
                    // startCacheSync starts a newer pass or onStop runs.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record marked downloaded keeps that mark only if the cache
                                // setting is on and its file is present in the cache directory;
                                // with the setting off the file is treated as missing, so the mark
                                // is cleared and the row redrawn.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (settingEnabled && activity.cacheService != null) {
                                        String filename = cacheItem.fileName;
                                        // A null or empty file name counts as a missing file.
                                        if (filename != null && filename.length() > 0) {
                                            String path = new File(activity.cacheService.getCacheDirectory(), filename).getPath();
                                            if (new File(path).exists())
                                                fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setCompleted(uri, false);
                                        recyclerViewUpdateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists;
                                    fileExists = false;
                                    if (settingEnabled && activity.cacheService != null) {
                                        String filename = cacheItem.fileName;
                                        if (filename != null && filename.length() > 0) {
                                            String path = new File(activity.cacheService.getCacheDirectory(), filename).getPath();
                                            if (new File(path).exists())
                                                fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    recyclerViewUpdateNeeded = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks are sent to the downloader only when auto-download
                                // is on, and live streams and tracks that are not cacheable are
                                // skipped even then.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // For a track the player is not on, or when the player is on
                                    // another playlist, a PLAYING or STREAMING record no longer
                                    // holds and becomes STOPPED.
                                    if (!samePlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        recyclerViewUpdateNeeded = true;
                                    }
                                }
                            }
                            AudioCacheService cacheService;
                            CacheItem.CacheState cacheState;
                            // The player's current track on this playlist gets its live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // player leaves the record as it is. This runs whether or not the
                            // cache already had a record for the uri.
                            if (samePlaylist && isCurrentItem) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        cacheService = activity.cacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.cacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    cacheService.setStatus(uri, cacheState);
                                    recyclerViewUpdateNeeded = true;
                                } else if (playerService.isPaused()) {
                                    cacheService = activity.cacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                    cacheService.setStatus(uri, cacheState);
                                    recyclerViewUpdateNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; play states are left
                    // untouched until a later pass finds the player.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (settingEnabled && activity.cacheService != null) {
                                        String filename = cacheItem.fileName;
                                        if (filename != null && filename.length() > 0) {
                                            String path = new File(activity.cacheService.getCacheDirectory(), filename).getPath();
                                            if (new File(path).exists())
                                                fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setCompleted(uri, false);
                                        recyclerViewUpdateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists;
                                    fileExists = false;
                                    if (settingEnabled && activity.cacheService != null) {
                                        String filename = cacheItem.fileName;
                                        if (filename != null && filename.length() > 0) {
                                            String path = new File(activity.cacheService.getCacheDirectory(), filename).getPath();
                                            if (new File(path).exists())
                                                fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    recyclerViewUpdateNeeded = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return recyclerViewUpdateNeeded;
        }

        @Override
        protected final void onPostExecute(Boolean updateRecyclerView) {
            // Redraws every row, and only when some record changed; the list itself is not
            // rebuilt.
            if (!isCancelled() && updateRecyclerView && activity.playlistView != null) {
                RecyclerView.Adapter playlistAdapter = activity.playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    private MenuItem refreshItem;
    /**
     * True when a refresh was asked for before the options menu had created refreshItem;
     * onCreateOptionsMenu then starts the spinner. Saved across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * The list shown by the adapter. It is replaced by the playlist manager's broadcasts and by
     * the service's own instance when both share an id, so the two can end up as the same object.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlaylistLoadTask cacheLoader;
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value in onStart and again on connect; cleared in onStop after
     * unbinding, which only happens while it is true.
     */
    private boolean cacheBound;
    /**
     * At most one sync task is kept here; startCacheSync cancels the previous one and onStop
     * cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Toggled by the blink timer's runnable: a tick with this true shows the current-time view, a
     * tick with it false hides it, and each tick flips it.
     */
    private boolean titleVisible = false;
    /**
     * Blinks the current-time view while the player is paused; startTitleBlink stops it and
     * onDestroy stops it for good.
     */
    private BlinkTimer blinkTimer;
    /**
     * Runnable that moves the seek bar and time text with the player, reposting itself once a
     * second while playing.
     */
    private Runnable progressUpdater;
    /**
     * Bound to the looper of the thread that constructs the activity, the main thread for an
     * activity, so runnables posted to it run where views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * True while the track info dialog is up; saved so the dialog content survives recreation, and
     * cleared by the dialog's OK button and by cancelling it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The running lookup behind the progress dialog; cancelling that dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched; saved as a parcelable so a recreated activity knows a
     * lookup was pending.
     */
    AudioItem trackInfoItem;
    /**
     * uri of the last live stream whose info lookup came back empty; isNewHtml makes a second
     * request for that same uri skip the lookup.
     */
    volatile String lastBadHtml;
    /**
     * These six fields are the content of the track info dialog, filled before it is shown and
     * written to the saved state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view, read from the live view in onSaveInstanceState
     * and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Passed to StationNames.getName to build the fallback share text; the constructor sets it to
     * -1.
     */
    int shareIconIndex;
    /**
     * Whether the playlist comes from the playlist manager (load, expand, save) rather than
     * straight from the resource arrays; saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Set on a fresh start that did not come from the notification. The first time both the
     * playlist and the player are ready, track 0 is played if the player is free, and the flag is
     * cleared either way.
     */
    private boolean autoPlayPending;
    private boolean activityRetained;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index parked while a permission
     * answer is awaited; -1 in both means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast;
    /**
     * The bound player; null until onServiceConnected and again after onDestroy, so handlers test
     * it before use.
     */
    private AudioService service;
    private ServiceConnection playerConnection;

    /**
     * Tints for the controls: primaryColor for the play, pause, previous and next buttons, the
     * times, the title and active shuffle or repeat indicators; secondaryColor for inactive
     * indicators. applyToolbarColors recomputes both.
     */
    private int primaryColor;
    private int secondaryColor;
    private int toolbarColor;
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once,
     * like autoPlayPending, and takes precedence over it.
     */
    private int autoPlayTrack;
    /**
     * serviceBinding marks a bind request in flight so onStart and playTrack do not bind twice;
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioServiceReceiver serviceReceiver;
    /**
     * The in-process broadcast manager used to register and unregister all four receivers.
     */
    private LocalBroadcastManager broadcastManager;

    private ServiceConnection cacheConnection;

    /**
     * Gate the per-track context menu entries and the toolbar share item; the constructor sets all
     * of them to true.
     */
    private boolean ringtoneOptionEnabled;
    private boolean notificationOptionEnabled;
    private boolean alarmOptionEnabled;
    private boolean shareOptionEnabled;
    private boolean shareMenuEnabled;

    /**
     * Sets defaults and builds the callbacks that need the activity: the blink runnable, the two
     * service connections and the progress updater. Views do not exist yet at this point, so every
     * callback looks its views up or checks them for null when it runs.
     */
    public Audio621956() {
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneOptionEnabled = true;
        this.notificationOptionEnabled = true;
        this.alarmOptionEnabled = true;
        this.shareOptionEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                    titleVisible = !titleVisible;
                }
            }
        });
        // -1 in the pending fields means no permission request is outstanding.
        this.shareIconIndex = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlaybackMode.STREAM;
        this.toast = null;
        this.primaryColor = 0xdfffffff;
        this.secondaryColor = 0xdfffffff;
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // On connect, takes the service from the binder and reconciles playlists. If the service
        // already holds a non-empty playlist with the same id, the activity adopts the service's
        // instance so both share one object; if it holds none or an empty one, it is given this
        // playlist. A service holding another non-empty playlist is left alone.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                // The binder carries a reference to the service; the checks below allow for it
                // being null.
                Audio621956.this.service = (AudioService) binder.serviceReference.get();
                Audio621956.this.serviceBound = true;
                // Refreshes the seek bar, times and buttons now that the player's state can be
                // read.
                Audio621956.this.updateProgressViews();
                // Only the Paused state starts the blink, as the Paused broadcast does.
                if (Audio621956.this.service != null && Audio621956.this.isServicePlayingPlaylist() && Audio621956.this.service.getPlaybackState() == AudioService.PlaybackState.Paused &&
                        Audio621956.this.blinkTimer != null) {
                    Audio621956.this.blinkTimer.start();
                }
                // The playlist may not exist yet while the playlist manager is loading;
                // refreshAdapter then handles autoplay once it arrives.
                if (Audio621956.this.playlist != null && Audio621956.this.service != null) {
                    Playlist servicePlaylist = Audio621956.this.service.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio621956.this.playlist.hasSameId(servicePlaylist)) {
                            // The adapter is switched to the service's instance as well, so rows
                            // and player read the same current index and state.
                            Audio621956.this.playlist = servicePlaylist;
                            Audio621956.this.service.playerType = 0;
                            Audio621956.this.service.setAutoResume(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio621956.this.service.setPlaylist(Audio621956.this.playlist);
                        Audio621956.this.service.playerType = 0;
                        Audio621956.this.service.setAutoResume(false);
                    }
                    // Autoplay starts only a stopped player, or one paused on a different
                    // playlist. For example, a player paused on this same playlist gives false, so
                    // the user's paused track is not replaced; a playing player also gives false.
                    boolean canAutoPlay = Audio621956.this.service.isStopped()
                            || (Audio621956.this.service.isPaused()
                            && !Audio621956.this.playlist.hasSameId(Audio621956.this.service.getPlaylist()));
                    // The explicit track from the intent wins over the generic pending autoplay,
                    // and either request is cleared even when it could not run, so it does not
                    // fire on a later connect.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay)
                            Audio621956.this.playTrack(autoPlayTrack);
                        Audio621956.this.autoPlayTrack = -1;
                        Audio621956.this.autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (canAutoPlay)
                            Audio621956.this.playTrack(0);
                        Audio621956.this.autoPlayPending = false;
                    }
                }
                // The indicators show the stored modes, which the service's own modes may differ
                // from.
                Audio621956.this.updateShuffleIcon(Audio621956.this.getShuffleMode());
                Audio621956.this.updateRepeatIcon(Audio621956.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the bound flag is cleared; the service field keeps its last value until
                // onDestroy.
                serviceBound = false;
            }
        };
        // On connect, points the cache service at its data file, merges this activity's own cache
        // file into it, hands it to the adapter so rows can show cache state, and starts a sync
        // pass against the files on disk.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                cacheService = (AudioCacheService) binder.serviceReference.get();
                cacheBound = true;
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Audio621956_cache.dat");
                // the rows show the tracks' cache state
                if (playlistView != null && playlistView.getAdapter() != null) {
                    ((PlaylistAdapter) playlistView.getAdapter()).setCacheService(cacheService);
                }
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Later menu actions then fall back to starting the cache service with intents
                // instead of calling it directly.
                cacheService = null;
                cacheLoader = null;
            }
        };

        // Pushes the player's position into the seek bar and the current-time text, then reposts
        // itself one second later while the player is playing, so pausing or stopping ends the
        // chain. A position of -1 shows the text 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (service != null) {
                    if (seekBar != null) {
                        int position = service.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            String time = TimeFormatter.format(position);
                            setCurrentTime(time);
                        } else {
                            seekBar.setProgress(position);
                            String time = "0:00";
                            setCurrentTime(time);
                        }
                        boolean playing = service.isPlaying();
                        if (playing) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text as "title (album, artist, year) url". Missing parts and their commas
     * are dropped. For example, title T, album A, year Y, no artist and URL U give "T (A, Y) U".
     * With no title, only the URL is used, and with neither the result is empty. A non-empty
     * result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String songTitle = audioItem.title;
            if (songTitle != null && songTitle.length() > 0) {
                text = songTitle;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                if (year != null && year.length() > 0)
                    hasYear = true;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                // Only remote tracks get their uri appended; a local track shares just its title
                // part.
                if (audioItem.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.uri;
                }
            } else {
                String address = audioItem.uri;
                if (address != null && address.length() > 0)
                    text = audioItem.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second stage of setting a track as ringtone, notification or alarm sound (codes 1, 2, 3),
     * which needs write access to external storage. With access granted, SetRingtoneService is
     * started at once; without it, access is requested, first explained in a dialog when the
     * platform asks for a rationale. The code and track are parked in the pending fields because
     * the answer arrives later in onRequestPermissionsResult under the same request code.
     */
    private void setAudioWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK asks for the permission under the parked code; Cancel or any other
                        // button drops the parked request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio621956.this,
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
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // A code other than 1, 2 or 3 starts nothing but still clears the pending fields.
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as the
     * manager's age limit: onCreate passes 0 while track info is showing or pending and 86400000
     * ms (24 hours) otherwise, onRestart passes 24 hours. The answer comes back as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621956.PlaylistManager.action.LOAD", null, this, Audio621956_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621956_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called by the live-stream lookup's listener and by the asset fallback. The work is posted to
     * the handler so the dialogs are switched on the main thread: the progress dialog is removed,
     * the dialog fields are filled from the stream metadata, and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata trackInfo) {
        // Cleared first so a save taken after this point no longer reports a pending lookup.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String info;
                    // StreamMetadata.empty() is compared by identity and counts as "no stream
                    // info", the same as null.
                    if (trackInfo != null && trackInfo != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // When the stream reports a song, the title shows the item title, a blank
                        // line and the song name; otherwise just the item title.
                        if (trackInfo.getSongTitle().length() > 0) {
                            Audio621956.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            Audio621956.this.trackInfoTitle = audioItem.title;
                        }
                        // Any nonzero status counts as online; the lines after it list current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        info = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        info += lineSeparator;
                        info += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        info += lineSeparator;
                        info += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        info += lineSeparator;
                        info += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        info += lineSeparator;
                        info += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        Audio621956.this.trackInfoTitle = audioItem.title;
                        info = "";
                    }
                    Audio621956.this.trackInfoShoutcast = info;
                    // Live streams have no artist, album or year here, so onPrepareDialog hides
                    // those rows.
                    Audio621956.this.trackInfoArtist = "";
                    Audio621956.this.trackInfoAlbum = "";
                    Audio621956.this.trackInfoYear = "";
                    Audio621956.this.trackInfoDescription = audioItem.description;
                    Audio621956.this.trackInfoScrollY = 0;
                    Audio621956.this.showingTrackInfo = true;
                    Audio621956.this.showDialog(2);
                    // An empty answer for a live stream records its uri in lastBadHtml, so the
                    // next request for the same stream shows the dialog straight away without
                    // another lookup.
                    if (audioItem.trackType.isLiveStream() && (trackInfo == null || trackInfo == StreamMetadata.empty())
                            && Audio621956.this.isNewHtml(audioItem.uri)) {
                        Audio621956.this.lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE tints with primaryColor and keeps the current drawable; SEQUENTIAL and any other
     * value reset the drawable and tint with secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each on
     * SHUFFLE, then updates the icon, stores the mode under PLAYLIST_MODE and shows the toast when
     * one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist servicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        servicePlaylist = null;
        if (service != null) {
            servicePlaylist = service.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When the service holds the very same object as the activity it was already shuffled
            // above, so it is not shuffled a second time; with no local playlist the service's
            // list is shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // getShuffleMode reads this key first, so the stored value is what later toggles
                // and menu checks see.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, ALL_TRACKS the plain icon in primaryColor; any other value falls back to the
     * OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ColorInfo.getAttrColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(color);
                    color = primaryColor;
                    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the player and on the local playlist, updates the icon, stores the mode
     * under REPEAT_MODE and shows the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
     * the dialog with back calls cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause instead of play only when the caller says the player is playing and the player
     * is on this playlist; every other case shows play. Both buttons are looked up on first use
     * and kept.
     */
    private void updatePlayButtons(boolean playing) {
        boolean samePlaylist = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (samePlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (samePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml, so a null uri never starts a lookup.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First stage for ringtone-type actions when the app may not change system settings. A dialog
     * explains why, and OK opens the system write-settings screen for this package under request
     * code 50; onActivityResult then resumes with setAudioWithPermission if access was given.
     * Cancel or dismissal drops the parked request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev731714.app796868");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Hands the newly loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // If the service's playlist equals the shown one, no index is moved. Otherwise it
                // must share the new list's id, or the method returns and the service keeps its
                // list untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the item the service
                    // reports as current. Otherwise that item is searched in the new list, first
                    // as an item, then by uri; for example, a track that moved from index 4 to
                    // index 6 in the reloaded list is found at 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem())) {
                        AudioItem currentServiceItem = service.getCurrentItem();
                        if (currentServiceItem != null) {
                            index = newPlaylist.indexOf(currentServiceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentServiceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found stays -1 and fails this check, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied onto the new list whenever the service had a
                // playlist.
                newPlaylist.playerState = service.getPlaybackState();
            }
            // A service with no playlist simply receives the new one.
            service.setPlaylist(newPlaylist);
            service.playerType = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the previous one; null or empty
     * text shows nothing.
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
     * -1 means no toolbar swatch: primaryColor then comes from the toolbar theme's control color,
     * and stays unchanged when no theme is set. secondaryColor is the theme's inactive variant of
     * primaryColor, or primaryColor itself without a theme. The controls are then retinted,
     * indicators with secondaryColor and the rest with primaryColor.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, themeId));
            }
        } else {
            this.primaryColor = toolbarColor;
        }
        this.secondaryColor = this.primaryColor;
        int themeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, themeId), this.primaryColor);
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

    /**
     * Checks, in order, that external storage is mounted, that a playlist and the item exist, that
     * the track is not a live stream and, for ringtones only, that the device has telephony; a
     * failed check shows a long toast and stops. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the ringtone type, and answers with a local broadcast for
     * SetRingtoneReceiver.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        AudioItem audioItem = null;
        if (!isStorageMounted()) {
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and kept for later calls.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Makes trackIndex current in the local playlist and, when the adapter has an item there and
     * the player exists, gives the player this playlist and sends its play action with the index.
     * A player that is not bound yet is bound now; otherwise the progress views are refreshed at
     * once. Nothing is sent while service is null.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
        if (audioItem != null && service != null) {
            service.setPlaylist(playlist);
            service.playerType = 0;
            service.setAutoResume(false);
            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropped so the title view is looked up again on the next setTrackTitle.
            trackTitleView = null;
            if (!serviceBound) {
                // Marks the bind as in flight so onStart does not bind a second time.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressViews();
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it can be saved and
     * compared later.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Builds a template playlist with the stored modes, hands it to the playlist manager as its
     * current playlist, then asks the manager to expand it from the track resource arrays and save
     * the result to the JSON file. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the
     * refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621956.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio621956_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.templateName = PLAYLIST_ID;
        playlistBuilder.source = Playlist.Source.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Playlist newPlaylist = playlistBuilder.build();
        Audio621956_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621956_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621956_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621956_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621956_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621956_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use, attaches the
     * cache service, starts a cache sync and restores the saved scroll position. It then handles
     * any pending autoplay with the same rule as onServiceConnected: only a stopped player, or one
     * paused on another playlist, is started, and the request is cleared either way.
     */
    private void refreshAdapter() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621956);
                playlistView.setAdapter(playlistAdapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            ((PlaylistAdapter) playlistView.getAdapter()).setCacheService(cacheService);
            startCacheSync();
            restoreListIndex();
            if (playlist != null && service != null) {
                boolean samePlaylist;
                if (autoPlayTrack >= 0) {
                    samePlaylist = playlist.hasSameId(service.getPlaylist());
                    if (service.isStopped() || service.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    samePlaylist = playlist.hasSameId(service.getPlaylist());
                    if (service.isStopped() || service.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Preferences file for the stored shuffle and repeat modes; the scroll position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored value comes first. The fallbacks apply only when loadRepeatMode returns null,
     * which happens only when getPrefs returns null, because a missing key already yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (service != null) {
                repeatMode = service.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: a missing key already yields SEQUENTIAL, so the fallbacks apply
     * only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (service != null) {
                shuffleMode = service.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible row stored by saveListIndex, or to row 0 when nothing is
     * stored.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; NO_POSITION, when no row is fully visible, is stored as
     * 0. The playlist's player state and current track go into the same commit.
     */
    private void saveListIndex() {
        if (playlistLayoutManager != null) {
            int listIndex;
            int position = this.playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            listIndex = position;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True when a player is bound and its playlist has the same id as the shown one; it does not
     * look at whether anything is playing. Controls and receivers use it to ignore a player busy
     * with another list.
     */
    private boolean isServicePlayingPlaylist() {
        boolean servicePlaying = false;
        boolean samePlaylist = false;
        if (service != null && playlist != null) {
            if (playlist.hasSameId(service.getPlaylist())) {
                samePlaylist = true;
            }
        }
        if (samePlaylist) {
            servicePlaying = true;
        }
        return servicePlaying;
    }

    /**
     * Before API 23 (M) changing system settings needs no runtime grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; with no
     * TelephonyManager it assumes telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * A read-only mount reports a different state string, so it counts as not mounted.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh menu item exists its action view is expanded now and refreshInProgress ends
     * up false; otherwise refreshInProgress records the request so onCreateOptionsMenu can start
     * the spinner once the item exists.
     */
    private void startRefreshSpinner() {
        boolean actionViewReady = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            actionViewReady = false;
        }
        refreshInProgress = actionViewReady;
    }

    /**
     * Also clears a request recorded before the menu existed.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the player. With the
     * player on this playlist and a prepared track, the bar's range is the duration, position and
     * times are shown (-1 shows 0:00) and the once-a-second updater starts while playing. With no
     * player or another playlist, the controls are disabled and reset to 0:00 with the no_track
     * title.
     */
    private void updateProgressViews() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (service != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Before the track is prepared, duration and position are not read and the bar
                // sits at 0.
                boolean hasTrack = service.isPrepared();
                if (hasTrack) {
                    int duration = service.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when none is set yet or it shows no_track, so a
                    // status or error text set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = service.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int position = service.getCurrentPosition();
                    String currentTimeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);
                    duration = service.getDuration();
                    String totalTimeText;
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTime(totalTimeText);
                    boolean playing = service.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Setting the listener replaces the previous one, so repeated calls leave a single
                // listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from this code report fromUser
                        // false and are ignored. The time text follows the drag even when the
                        // player is on another playlist, but the player seeks only on this one.
                        if (fromUser && service != null) {
                            if (isServicePlayingPlaylist()) {
                                service.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(service.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * setCurrentPlaylist hands this list to the manager; the intent itself only carries the file
     * name. The manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621956.PlaylistManager.action.SAVE", null, this, Audio621956_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621956_playlist.json");
        Audio621956_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink timer and leaves the current-time view visible, so a blink stopped in its
     * hidden phase does not leave the time hidden.
     */
    private void startTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays the tapped row; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the track position as its item id and the action as its group id: 6 track
     * info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share; onContextItemSelected
     * dispatches on these. A row with no item gets a generic header and no info entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without telephony, matching the check in
            // startSetRingtoneService.
            if (ringtoneOptionEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareOptionEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621956_activity_title);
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

    /**
     * Reachability of the parent screen is decided by the shared checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen. Access is checked again rather than
     * trusting resultCode; if it was given, the parked request moves on to the storage-permission
     * stage, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control strip buttons. Play hands this playlist to the player and starts it at the
     * playlist's current track. Previous and next go through the player only when it is on this
     * playlist; otherwise they move the local current index and redraw the rows, or toast when
     * there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.playerType = 0;
                    Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    // Index 0 is sent when there is no playlist.
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (service != null) {
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(service.getNextAction(), null, this, service.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the stored mode, and
                // toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new state
                // each time.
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
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id as the track
     * position; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track position, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info opens the progress dialog; onPrepareDialog then starts the lookup for
        // trackInfoItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Ringtone-type actions pass two gates in turn: write access to system settings, asked for
        // by requestWriteSettingsPermission, then storage write access in setAudioWithPermission.
        // A disabled option does nothing but is still reported as handled.
        switch (groupId) {
            case 1:
                if (ringtoneOptionEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationOptionEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmOptionEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareOptionEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String description = describeTrack(audioItem);
                            // An empty description, from an item with neither title nor uri, falls
                            // back to a "listening to" text with the station name.
                            String shareText = description.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, shareIconIndex)) : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
            // Download then play: a PendingIntent that plays this track from this playlist is
            // handed to the cache service with the download request, directly when bound or
            // through a started service otherwise, with autoplay set. Live streams and tracks that
            // are not cacheable are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // Separate request codes from RequestCodes.next() keep the play and load
                        // PendingIntents distinct.
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            // The play intent names the playlist by id, the manager's action
                            // prefix, the track title when known, and a PendingIntent that loads
                            // the saved playlist file.
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio621956_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio621956_PlaylistManager.createLoadIntent(this, "Audio621956_playlist.json");
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", playPendingIntent);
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
            // Queues a download without playing, through the bound cache service when there is
            // one, otherwise by starting it with a download intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups just play the track.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause acts only when the chosen row is the player's current track on this
                // playlist.
                if (service != null && playlist != null && playlist.hasSameId(service.getPlaylist()) && playlist.isCurrent(itemId)) {
                    service.playerType = 0;
                    service.setAutoResume(false);
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
                break;
            case 17:
                // Stop acts only when the chosen row is the player's current track on this
                // playlist.
                if (service != null && playlist != null && playlist.hasSameId(service.getPlaylist()) && playlist.isCurrent(itemId)) {
                    service.playerType = 0;
                    service.setAutoResume(false);
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                break;
            // Rewinds to 0: the player seeks when the row is its current track on this playlist,
            // and the cache service's stored position for the uri is reset whenever it is bound.
            // The rows redraw only if one of these happened.
            case 18:
                if (service != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.hasSameId(service.getPlaylist()) && playlist.isCurrent(itemId)) {
                        service.playerType = 0;
                        service.setAutoResume(false);
                        service.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, through the bound cache service when there is one,
            // otherwise by starting it with a delete intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the control strip, wires the buttons and list, restores dialog and refresh state
     * from a saved bundle, reads autoplay requests from the intent and then obtains the playlist.
     * An expandable playlist is requested from the playlist manager unless the manager is already
     * loading; a plain one is built directly from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio621956_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            // If inflating gives no view the stub is hidden.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a lookup was running, so track info counts as pending as
            // well.
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved status text is put back in the title at once, before the player connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start, not after recreation.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A start from the notification, or a recreation, does not autoplay.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // While the manager is still loading, its broadcast will deliver the playlist, so only the
        // expandable flag and the spinner are set up here.
        if (!Audio621956_PlaylistManager.isLoading(this)) {
            // Playlist.isExpandable decides from the track type and file arrays whether the
            // manager has to build the list.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio621956_track_types, R.array.Audio621956_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A max age of 0 is passed while track info is showing or pending, 86400000 ms (24
                // hours) otherwise.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.templateName = PLAYLIST_ID;
                Playlist.PlaylistExpander filledBuilder = playlistBuilder.fromResources(this, R.array.Audio621956_track_files,
                        R.array.Audio621956_track_titles,
                        R.array.Audio621956_track_descriptions,
                        R.array.Audio621956_track_types);
                filledBuilder.source = Playlist.Source.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.activityClassName = getClass().getName();
                playlist = filledBuilder.build();
                refreshAdapter();
            }
        } else {
            // After recreation the saved flags are already set; a fresh instance computes them.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio621956_track_types,
                        R.array.Audio621956_track_files);
            }
            if (Audio621956_PlaylistManager.isExpanding(this)) {
                // An expansion still running keeps the spinner going until its broadcast arrives.
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(3);
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 means no toolbar swatch yet, so the colors come from the theme; onToolbarSwatchReady
        // applies the swatch colors when they arrive.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog, whose inflated view is kept in trackInfoView for
     * onPrepareDialog to fill; OK and cancel both clear showingTrackInfo. Dialog 3 is the
     * indeterminate progress dialog shown during a lookup, and cancelling it cancels the lookup
     * task and removes the dialog. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Audio621956.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio621956.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio621956.this.trackInfoTask != null) {
                            Audio621956.this.trackInfoTask.cancel(true);
                            Audio621956.this.trackInfoTask = null;
                            Audio621956.this.trackInfoItem = null;
                            Audio621956.this.removeDialog(3);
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

    /**
     * The share item is pinned to the toolbar when enabled, else removed. The refresh item is kept
     * only when refreshNeeded; its reference is stored so the spinner can be expanded, and a
     * refresh requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the player reference; unbinding is left to onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        service = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * handled stays false for items this method does not consume, and those are passed on to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item shows the no_current_track toast whatever the playback state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh stores the scroll position, then re-expands the playlist from the
                // resources.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items count as handled only when a playlist exists; without one they
                // reach the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share text prefers the player's now-playing text, plus the uri for a remote
                // item, when a track is prepared; otherwise it describes the playlist's current
                // track. If both give nothing, the station name fallback is used.
                String text = "";
                if (service != null && service.isPrepared()) {
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, shareIconIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // handled is false here, so the shuffle items are also passed to the base class after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListIndex();
        activityRetained = false;
    }

    /**
     * Runs before a managed dialog is shown. For dialog 2 it copies the trackInfo fields into the
     * view, showing each heading, divider and text only when its field is non-empty, and restores
     * the description's scroll offset. For dialog 3 it starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows track_has_no_title.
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // scrollTo is posted so it runs after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio621956.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // The lookup result arrives through a listener that closes the progress dialog and
            // opens the info dialog.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // Live streams get a ShoutcastInfoTask lookup, unless this uri already came back
                // empty, in which case the dialog shows straight away with no stream info.
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        TrackInfoListener shoutcastListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoUpdated(StreamMetadata info) {
                                showTrackInfo(audioItem, info);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                        // Stored so cancelling the progress dialog or destroying the activity can
                        // cancel the lookup.
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                // Assets and streams that are not live go through this listener, which fills title
                // (falling back to the item title), album, artist and year, clears the stream text
                // and swaps the progress dialog for the info dialog.
                TrackInfoListener metadataListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfoUpdated(StreamMetadata info) {
                        String title = info.title;
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                        trackInfoAlbum = info.album;
                        trackInfoArtist = info.artist;
                        trackInfoYear = info.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened inside the playlist's folder when it has one: folder
                        // "music" and file "a.mp3" open "music/a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track is looked up by its uri with StreamInfoTask.
                StreamInfoTask urlTask = new StreamInfoTask(metadataListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes; a repeat mode other
     * than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setAudioWithPermission; on a grant the parked track is set as the
     * matching sound. The pending fields are cleared whatever the answer, including for codes
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, reads the manager's last status: EXPANDED expands again, SAVED
     * reloads with a 24 hour age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio621956_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info dialog state, the refresh flags and the status text that onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            // Written only while a lookup is pending, so onCreate can tell from its presence.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is shown;
        // otherwise the key is left out and onCreate reads 0.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and the cache service and registers the four local receivers, each step
     * guarded so a second onStart without onStop does not repeat it, then refreshes the progress
     * views.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bind to the cache service
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a bind that failed is not unbound in
            // onStop and is tried again on the next start.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio621956.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621956.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621956.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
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
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        updateProgressViews();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on the way out unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio621956_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running cache sync is cancelled; its result is dropped and no redraw follows.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceBinding is included so a bind still in flight is undone as well.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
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
        // Cached title and seek bar views are dropped so they are looked up again on the next
        // start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * The swatch's background colors the control strip and its foreground drives
     * applyToolbarColors; -1 for either means that color is not available.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the cache service's status, downloaded, deleted and loaded
     * broadcasts, and unregistered in onStop.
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
            else if (playlistView != null && playlistView.getAdapter() != null)
                playlistView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Non-null only between onStart and onStop.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reads everything through activity, so it is set before execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Follows the player's local broadcasts, ignoring every one of them while the player is on
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean samePlaylist = isServicePlayingPlaylist();
            if (!samePlaylist) {
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // A null or unknown state name makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the pause button and resets the position to 0:00 while the
                    // new track loads.
                    case Preparing:
                        if (service != null) {
                            String trackTitle = service.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and times, shows play and blanks the title unless it
                    // already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        startTitleBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Playing re-reads position and duration and restarts the once-a-second
                    // updater through updateProgressViews.
                    case Playing:
                        updateProgressViews();
                        updatePlayButtons(true);
                        startTitleBlink();
                        break;
                    // Paused shows play and starts the time blink, as onServiceConnected does when
                    // it finds the player paused.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // The rows redraw after every state change so their state icons follow the player.
                RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String positionText = TimeFormatter.format(position);
                    setCurrentTime(positionText);
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes no_track; while the player is stopped, a real
                // text is shown as blank unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (service != null &&
                        service.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's answers. LOADED and EXPANDED replace the shown playlist with
     * the manager's, keep the stored modes, sync the player and redraw; NOT_LOADED starts an
     * expansion from the resources; an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist = true;
            if ("com.mivorio.dev731714.app796868.Audio621956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is decided against the old playlist, before it is replaced: false
                // with no player or when the player holds a list with another id, true when the
                // player holds no playlist.
                if (service == null
                        || service.getPlaylist() != null && !service.getPlaylist().hasSameId(playlist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio621956_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // When samePlaylist holds, the player is given the new list even if
                    // syncServicePlaylist returned early; service is non-null in that case.
                    if (samePlaylist) {
                        service.setPlaylist(playlist);
                        service.playerType = 0;
                    }
                    updateProgressViews();
                    // A player paused on this list gets the time blink, as in onServiceConnected.
                    if (service != null && isServicePlayingPlaylist()
                            && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev731714.app796868.Audio621956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev731714.app796868.Audio621956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (service == null
                        || service.getPlaylist() != null && !service.getPlaylist().hasSameId(playlist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio621956_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        service.setPlaylist(playlist);
                        service.playerType = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshSpinner();
                return;
            }
            if (!"com.mivorio.dev731714.app796868.Audio621956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev731714.app796868.Audio621956.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on an unknown status name; of the statuses, only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
