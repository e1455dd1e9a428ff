/*
 * Shows one playlist of audio tracks in a RecyclerView, with transport controls (play, pause,
 * previous, next, shuffle, repeat and a seek bar) that steer a bound AudioService through start
 * intents. The playlist comes from resource arrays, or from Audio621930_PlaylistManager, which
 * loads, expands and saves it as JSON and reports back through local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver follows playback state and keeps the controls in
 * step. A bound AudioCacheService, together with CacheSyncTask, keeps each row's download and
 * playback state in line with the files on disk. The shared playlist field and the audioService
 * reference tie these together: services are bound and receivers registered in onStart, and all of
 * it is released in onStop. Each row's context menu can set a track as a ringtone, notification or
 * alarm sound after a permission flow, share it, manage its cached copy, or show a track info
 * dialog that background tasks fill in.
 */
package com.mivorio.dev731714.app796868;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the control buttons, and its own item-click and
 * context-menu listener for PlaylistAdapter rows, so all user actions arrive at methods of this
 * class.
 */
public class Audio621930 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about this activity
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Created in onCreate and used without a null check in several places, so every path that
     * touches it assumes onCreate has already run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Stays at -1 here; StationNames.getName gets it only as the fallback when no share text can
     * be built from a track.
     */
    int stationIndex = -1;
    /**
     * Context-menu sound code of a pending "set as sound" request (1 ringtone, 2 notification, 3
     * alarm), kept while the permission dialogs and the system settings screen are in front; -1
     * means nothing is pending.
     */
    private int permissionRequest = -1;
    /**
     * Playlist row for the pending sound request; -1 together with permissionRequest means no
     * request is waiting.
     */
    private int permissionPosition = -1;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * Colour of active controls; applyColors overwrites it once the theme or the toolbar swatch is
     * known.
     */
    private int controlColor = 0xdfffffff;
    /**
     * Colour of the shuffle and repeat indicators while their mode is off; applyColors derives it
     * from controlColor as the theme's inactive shade.
     */
    private int indicatorColor = 0xdfffffff;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack uses it
     * to decide whether to bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called for the player, before the connection arrives, so
     * onStart does not bind twice and onStop still unbinds a binding that never connected.
     */
    private boolean bindRequested = false;
    /**
     * These option flags are all true here; they decide which entries onCreateContextMenu adds and
     * which entries onContextItemSelected acts on.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;
    /**
     * Flipped on each blink tick, so the elapsed-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Taken from bindService's return value in onStart, so it is true from the bind request
     * onward, even before cacheConnection reports in.
     */
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String currentTrackTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private int displayRotation = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch;
     * whichever of onServiceConnected or refreshPlaylistView first has both a playlist and the
     * service plays it, then resets it to -1 so it plays once.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks that the first track be played once both the playlist and the service are present; only
     * set on a fresh launch that did not come from a notification.
     */
    private boolean playFirstOnConnect;
    /**
     * The options menu's refresh item, kept so a progress view can be shown on it; null until the
     * menu is created or when no refresh action is wanted.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh progress request made before the menu existed; onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist can be expanded from
     * resources.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; this selects the load, save and restart paths.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * The running cache sync, if any; startCacheSync and onStop cancel it before it is replaced or
     * dropped.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The view inflated for track info dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched; kept non-null while the progress dialog is up so
     * onSaveInstanceState can carry it across recreation.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch gave nothing; volatile because a task
     * callback writes it while the UI thread reads it through isNewUrl.
     */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view, saved in onSaveInstanceState and reapplied
     * by a posted scrollTo after the dialog is filled.
     */
    int trackInfoScrollY;
    /**
     * True while info dialog 2 is meant to be on screen; the dialog's OK and cancel handlers clear
     * it, and onCreate uses it to pick the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Receives the AudioService binding; on connect it reconciles the activity's playlist with the
     * service's and runs any autoplay request that waited for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands out the service through a reference; the code below allows
            // audioService to still be null after this.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshing first makes the seek bar, times and title show the service's state before
            // the paused blink starts.
            refreshPlayerState();
            if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // The reconciliation needs both sides; without a playlist yet, refreshPlaylistView
            // does the autoplay part later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // With the same id, the service's instance is adopted so both sides share one
                    // object, and the current index and player state the service holds carry over
                    // to the rows.
                    if (playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }
                // Autoplay may start only if the service is stopped, or paused on a different
                // playlist, so it never interrupts playback or replaces this list's own paused
                // track.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                // An explicit track from the intent wins over playing the first track; both
                // requests are cleared even when canAutoPlay is false, so a later reconnect does
                // not replay them.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    if (canAutoPlay)
                        playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            // Runs whether or not a playlist exists, because the indicators can also come from
            // saved preferences or the service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService binding, loads its cache records and starts a sync of row
     * state against them.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache file is selected before the per-activity file is merged in, so the merge
            // lands in the selected store.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio621930_cache.dat");
            // the rows show the tracks' cache state
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            // A sync started earlier did nothing without audioCacheService, so one is started now
            // that the service is present.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
            // A disconnect drops the reference to the load task.
            playlistLoadTask = null;
        }
    };
    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and elapsed time to the service's position once per second; it only
     * reschedules itself while the service is playing, and refreshPlayerState starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int nCurrentPosition = audioService.getCurrentPosition();
                // A position of -1 shows as "0:00" instead of being formatted.
                if (nCurrentPosition != -1) {
                    seekBar.setProgress(nCurrentPosition);
                    setCurrentTime(formatTime(nCurrentPosition));
                } else {
                    seekBar.setProgress(nCurrentPosition);
                    setCurrentTime("0:00");
                }
                // The chain stops once playback stops, so a paused track does not keep a callback
                // running.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };
    /**
     * The list shown in the rows, shared with the adapter and often with AudioService itself; it
     * is replaced when the playlist manager reports a loaded or expanded list.
     */
    private Playlist playlist;
    private PlaylistLoadTask playlistLoadTask;

    /**
     * This builds the share text. A non-empty title gets the available album, artist and year in
     * brackets, for example "Song (Album, 1999)". A shareable uri is added after a space. An empty
     * title uses the uri alone, and with neither the result is "". A non-empty result goes into the
     * listening_to format.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String albumName = item.album;
                String artistName = item.artist;
                String yearName = item.year;
                boolean showAlbum = albumName != null && albumName.length() > 0;
                boolean showArtist = artistName != null && artistName.length() > 0;
                boolean showYear = yearName != null && yearName.length() > 0;
                if (showAlbum || showArtist || showYear) {
                    String titleWithInfo = title + " (";
                    if (showAlbum) {
                        titleWithInfo = titleWithInfo + albumName;
                        if (showArtist) {
                            titleWithInfo = titleWithInfo + ", " + artistName;
                        }
                        if (showYear) {
                            titleWithInfo = titleWithInfo + ", " + yearName;
                        }
                    } else if (showArtist) {
                        titleWithInfo = titleWithInfo + artistName;
                        if (showYear) {
                            titleWithInfo = titleWithInfo + ", " + yearName;
                        }
                    } else if (showYear) {
                        titleWithInfo = titleWithInfo + yearName;
                    }
                    title = titleWithInfo + ")";
                }
                // Only remote items get their uri added, so a shared local file gives just the
                // bracketed title, while a remote stream titled "Song" gives "Song " followed by
                // its uri.
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, new Object[]{text}) : "";
    }

    /**
     * Sets a track as a sound only after external storage write permission is held, asking through
     * a rationale dialog or the system prompt first; the pending code and row stay in fields until
     * the answer comes back.
     */
    private void requestSoundPermission(int sound, int position) {
        this.permissionRequest = sound;
        this.permissionPosition = position;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs while permission is still
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // When a rationale is due, the user confirms first; showConfirmDialog gives both
                // buttons this one listener, so the switch tells them apart.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -2 is DialogInterface.BUTTON_NEGATIVE: the user declined, so the
                            // pending request is dropped.
                            case -2:
                                permissionRequest = -1;
                                permissionPosition = -1;
                                return;
                            // -1 is BUTTON_POSITIVE: permissionRequest becomes the request code,
                            // so onRequestPermissionsResult can tell which sound was wanted.
                            case -1:
                                ActivityCompat.requestPermissions(Audio621930.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequest);
                                return;
                            default:
                                permissionRequest = -1;
                                permissionPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionPosition = -1;
                    }
                });
                return;
            }
            // Without a rationale the system prompt is shown at once; the code's result comes back
            // through onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, sound);
            return;
        }
        // Permission is already held, so the menu code is mapped to a sound type at once: 1 to 1,
        // 2 to 2 and 3 to 4, the only values getSoundLabel accepts.
        switch (sound) {
            case 1:
                setSoundFromTrack(position, 1);
                break;
            case 2:
                setSoundFromTrack(position, 2);
                break;
            case 3:
                setSoundFromTrack(position, 4);
                break;
            default:
                break;
        }
        // Cleared only on the granted path; the dialog paths clear it in their own handlers or in
        // onRequestPermissionsResult.
        permissionRequest = -1;
        permissionPosition = -1;
    }

    /**
     * Asks the playlist manager service to read the saved playlist JSON, passing a maximum age in
     * milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621930.PlaylistManager.action.LOAD", null, this, Audio621930_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621930_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void setTrackInfoFromStream(AudioItem item, StreamMetadata trackInfo) {
        String shoutcastText;
        // StreamMetadata.empty() is compared by identity as a shared placeholder. Null or
        // placeholder info shows only the item title and an empty stream section.
        if (trackInfo != null && trackInfo != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With song text the title becomes two lines a blank line apart: item title "Radio"
            // and song "Tune" give "Radio", an empty line, then "Tune"; with empty song text only
            // the item title shows.
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
            // Builds five lines: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, each from a formatted string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Stream info carries no tags, so artist, album and year are cleared; onPrepareDialog then
        // hides those sections instead of showing a previous track's values.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from a fetch task's callback with the result for item; clearing the task and item
     * marks the fetch as done, so onSaveInstanceState stops saving it as pending.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted so it runs on the UI thread whatever thread the callback
            // came from.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is the progress dialog; it is removed, not just dismissed, so the
                    // next showDialog(3) builds it anew and onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    setTrackInfoFromStream(item, trackInfo);
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog so onPrepareDialog fills the sections for
                    // dialog 2.
                    showingTrackInfo = true;
                    Audio621930.this.showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Paints the shuffle button: sequential uses the inactive colour, shuffle uses the active
     * colour with the drawable kept, and any other mode falls back to the sequential look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, repaints
     * the indicator, saves the mode under "PLAYLIST_MODE" and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing shuffle reorders the list at once instead of waiting for the next track.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When the service already uses the activity's own instance it was shuffled above, so
            // it is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                // Saved by enum name; getSavedShuffleMode reads it back with valueOf, so names
                // must match the enum constants.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Paints the repeat button: off shows the plain icon in the inactive colour, one track shows
     * the repeat-one icon in the active colour, and all tracks shows the plain icon in the active
     * colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's playlist, repaints the indicator,
     * saves the mode under "REPEAT_MODE" and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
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
     * Both buttons get the same listener, so callers switch on the button code; backing out of the
     * dialog goes to onCancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onPositive, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onPositive).setNegativeButton(android.R.string.cancel, onPositive).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Shows pause while playing and play otherwise; playing counts only when the activity's
     * playlist is the service's, so another list's playback shows play here.
     */
    private void updatePlayPause(boolean playing) {
        playing = playing && isPlaylistActive();
        // The buttons are looked up lazily because they live in a layout inflated from a ViewStub
        // in onCreate.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file of that name
     * exists in the cache directory; CacheSyncTask uses it to judge whether a record's download is
     * still on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * False for null and for the uri whose last metadata fetch failed, so a live stream that gave
     * nothing is not fetched again at once.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Used on API 23 and up when system settings may not yet be written; the positive button opens
     * this package's write-settings screen with request code 50, and onActivityResult resumes the
     * flow from there.
     */
    private void requestWriteSettingsPermission(int soundType, int position) {
        permissionRequest = soundType;
        permissionPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Negative button (-2) drops the pending request; positive (-1) leaves it in
                    // place for onActivityResult.
                    case -2:
                        permissionRequest = -1;
                        permissionPosition = -1;
                        return;
                    case -1:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                        startActivityForResult(settingsIntent, 50);
                        return;
                    default:
                        permissionRequest = -1;
                        permissionPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequest = -1;
                permissionPosition = -1;
            }
        });
    }

    /**
     * Installs a newly loaded or expanded playlist in the service while keeping the service's
     * current track when that list has the same id; a service list with another id is left
     * untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            // A service without a playlist just receives the new one, with no index or state
            // carried over.
            if (current != null) {
                Playlist.verify();
                // When the service list equals the activity's playlist nothing is moved, and only
                // the playback state is copied.
                if (!current.isEqualTo(playlist)) {
                    // A different id means the service plays something else, so the method returns
                    // without replacing it.
                    if (!current.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // reports as current; otherwise the item is looked up in the new list, first
                    // as an item and then by uri, giving -1 when missing.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    // An index the new list cannot hold, including -1, leaves the new list's own
                    // current index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so rows show playing or paused
                // for the current track.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of waiting behind
     * it.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Sets the control and indicator colours and paints every music control with them; -1 means no
     * colour was given, so the control colour comes from the toolbar theme.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int themeResId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                controlColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, themeResId));
            }
        } else {
            controlColor = textColor;
        }
        // Indicators start equal to the control colour and become the theme's inactive shade only
        // when a toolbar theme attribute resolves.
        indicatorColor = controlColor;
        int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, toolbarTheme), controlColor);
        }
        ImageView controlView = (ImageView) findViewById(R.id.play);
        if (controlView != null) {
            controlView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.pause);
        if (controlView != null) {
            controlView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView controlText = (TextView) findViewById(R.id.track_title);
        if (controlText != null) {
            controlText.setTextColor(controlColor);
        }
        controlText = (TextView) findViewById(R.id.time_current);
        if (controlText != null) {
            controlText.setTextColor(controlColor);
        }
        controlView = (ImageView) findViewById(R.id.prev);
        if (controlView != null) {
            controlView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.next);
        if (controlView != null) {
            controlView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlView != null) {
            controlView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.indicator_repeat);
        if (controlView != null) {
            controlView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        controlText = (TextView) findViewById(R.id.time_total);
        if (controlText != null) {
            controlText.setTextColor(controlColor);
        }
    }

    /**
     * Hands a track to SetRingtoneService as ringtone (1), notification (2) or alarm (4) sound,
     * after checking storage, the playlist, the row and the track type; each failure shows a long
     * toast, and the service's reply comes back as a broadcast.
     */
    private void setSoundFromTrack(int position, int soundType) {
        String soundLabel;
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // Live streams have no file to copy, so they are refused with the sound's
                    // label in the message.
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundLabel(soundType)}), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || soundType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", audioItem);
                        // The playlist folder goes along with the item, as it does when building
                        // asset paths for track info.
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            soundLabel = getSoundLabel(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{soundLabel}), Toast.LENGTH_LONG).show();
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

    /**
     * Marks a row current, sends the service the playlist and a play intent for that index, then
     * refreshes the controls or binds if the player is not bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; if the adapter has none, or the service is not
        // connected, nothing is sent, though the current index has already moved.
        AudioItem selected = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            // The play intent is a start intent, so playback does not depend on this activity
            // staying bound.
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
            startService(i);
            // Dropping the cached view makes the next title update look the view up again.
            trackTitleView = null;
            if (serviceBound) {
                refreshPlayerState();
            } else {
                bindRequested = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            }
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

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a sound type into its display label; only 1, 2 and 4 are accepted, and any other value
     * throws IllegalArgumentException.
     */
    private String getSoundLabel(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
    }

    private void setTrackTitle(String trackTitle) {
        // The title is stored even when the view is missing, because refreshPlayerState,
        // AudioServiceReceiver and onSaveInstanceState read the stored text.
        currentTrackTitle = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save
     * it; the outline built here carries the template, source, current modes and this class's
     * name, and the result arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621930.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio621930_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.templateName = "Audio621930/playlist_4";
        playlistExpander.source = Playlist.Source.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.activityClassName = getClass().getName();
        // The outline goes through a static setter, not the intent, so the manager picks it up as
        // its current playlist.
        Audio621930_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621930_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621930_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621930_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621930_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621930_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner on the refresh item stays until a PLAYLIST_EXPANDED or expansion error
        // broadcast arrives.
        showRefreshProgress();
    }

    /**
     * Shows the playlist field in the rows, then applies cache state, scroll position and any
     * waiting autoplay request; it is the playlist-side partner of onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621930));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        startCacheSync();
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Autoplay here follows the same rule as on connect: only when the service is stopped,
            // or paused on another list.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no request pending the method ends here, leaving playFirstOnConnect as it
                // is.
                if (!playFirstOnConnect) {
                    return;
                }
                boolean sameList = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * Shared preferences for the repeat and shuffle modes, kept apart from getPreferences, which
     * holds the scroll position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode, falling back to the playlist, the service and then OFF;
     * because the saved value defaults to OFF, the fallbacks only run when no preferences object
     * is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedMode = getSavedRepeatMode();
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.repeatMode;
            } else if (audioService != null) {
                savedMode = audioService.getRepeatMode();
            } else {
                savedMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedMode;
    }

    /**
     * Same order as getRepeatMode: saved value, playlist, service, then SEQUENTIAL; the saved
     * lookup defaults to SEQUENTIAL, so the later steps are reached only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode savedMode = getSavedShuffleMode();
        if (savedMode != null) {
            return savedMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAppPreferences();
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAppPreferences();
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls the rows to the saved first visible index, or to 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int selection = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(selection);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is saved as 0.
            int selection = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (selection == -1) {
                selection = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", selection);
                    // Player state and current track index are stored with the scroll index when a
                    // playlist exists.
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
     * Zeroes the seek bar and elapsed time, looking the seek bar up again when onStop has dropped
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The central test of whether the service is playing from this activity's playlist, by id; the
     * controls, seeking and state broadcasts only act on the service when it is true.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 settings writes need no runtime grant, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        boolean marshmallowOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if (marshmallowOrLater) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as having telephony; type 0 is
     * TelephonyManager.PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        TelephonyManager teleMgr = (TelephonyManager) getSystemService("phone");
        return teleMgr == null || teleMgr.getPhoneType() != 0;
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    // Without a refresh item yet, remember to start the progress once the menu is created.
    private void showRefreshProgress() {
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            // Expanding the refresh item's action view shows its progress.
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.progressWhenReady = startWhenReady;
    }

    /**
     * Also clears the pending flag, so a later onCreateOptionsMenu does not show the spinner
     * again.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service; when this
     * playlist is not the service's, the controls are reset and the rows redrawn.
     */
    private void refreshPlayerState() {
        // The seek bar is found again each time because onStop drops the reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                // Duration and position only mean something once the player is prepared; before
                // that the bar just sits at 0.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when none is shown or it still says
                    // "no track", so a title from a broadcast is not overwritten.
                    if (this.trackTitleView == null || this.currentTrackTitle == null || this.currentTrackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int nCurrentPosition = this.audioService.getCurrentPosition();
                    String currentTimeText;
                    if (nCurrentPosition != -1) {
                        this.seekBar.setProgress(nCurrentPosition);
                        currentTimeText = TimeFormatter.format(nCurrentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);
                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows as "0:00", as the position does.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // Restarts the once-per-second progress updates that stop when playback
                        // pauses.
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on each refresh; only user drags seek, so setProgress
                // calls from the code do not loop back into the service.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // The time text follows the drag even when the service plays another
                            // list, but only this list's playback is moved.
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPause(this.audioService.isPlaying());
                return;
            }
            // Inactive path: the bar is disabled so the user cannot seek another list's playback
            // from here.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPause(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Passes the current playlist to the manager through its static setter and asks it to write
     * the JSON file; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621930.PlaylistManager.action.SAVE", null, this, Audio621930_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621930_playlist.json");
        Audio621930_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Repaints both indicators from the resolved modes, which may come from preferences when no
     * playlist exists yet.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Does nothing until the elapsed-time view has been found; stopping also forces the view
     * visible, since the blink may have left it hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // RecyclerView reports -1 (NO_POSITION) for a row that is no longer bound, so negative
        // positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu: the group id names the action and the item id carries the row position,
     * which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row holds an item, since the fetch starts
                // from that item.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setSoundFromTrack.
            if (showRingtoneOption && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621930_activity_title);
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
     * The answer comes from the shared static checker, with this activity and the "material" key.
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
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; with
     * the grant now held, the flow continues to the storage permission step, otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequest != -1 && this.permissionPosition != -1) {
                    requestSoundPermission(this.permissionRequest, this.permissionPosition);
                }
            } else {
                this.permissionRequest = -1;
                this.permissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons by view id.
     */
    @Override
    public void onClick(View control) {
        if (control != null) {
            int itemId = control.getId();
            if (itemId == R.id.play) {
                if (this.audioService != null) {
                    // Play always sends the service this playlist, so pressing play takes over the
                    // service for this list at its current index, or 0 without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    i.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (itemId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (itemId == R.id.prev) {
                // With this list active, previous goes through the service; otherwise only the
                // highlighted row moves, and nothing starts playing.
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, each with its own toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built, and the group id picks the
        // action.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // A sound entry first needs permission to write system settings; with it the
                    // flow goes straight to the storage permission step.
                    if (this.showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;
                case 2:
                    if (this.showNotificationOption) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                case 3:
                    if (this.showAlarmOption) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                case 4:
                    // Share sends plain text through ACTION_SEND; when the track gives no text,
                    // the station name fallback fills it.
                    if (this.showShareOption) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(position);
                            if (selected != null) {
                                String listeningText = getListeningText(selected);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationIndex)});
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", listeningText);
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
                    return true;
                // Group 6 only records the item and shows progress dialog 3; onPrepareDialog
                // starts the actual fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(position);
                        if (selected != null) {
                            this.trackInfoItem = selected;
                            showDialog(3);
                        }
                    }
                    return true;
                // Group 11 downloads a track and plays it when done: the play request is wrapped
                // in a PendingIntent and given to the cache service, which fires it after the
                // download.
                case 11:
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(position);
                        if (selected != null && selected.isCacheable() && !selected.trackType.isLiveStream()) {
                            // Separate codes from RequestCodes.next() keep the play and load
                            // PendingIntents distinct, since PendingIntents with equal intents and
                            // request codes are shared.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = selected.title;
                            Intent startIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
                            startIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                startIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            // The play intent names the playlist id and the manager prefix and
                            // carries a PendingIntent to reload the saved playlist, so the service
                            // can start this track without the activity.
                            startIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio621930_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                startIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio621930_PlaylistManager.newLoadIntent(this, "Audio621930_playlist.json");
                            startIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                            if (playIntent != null) {
                                // A bound cache service takes the download directly; otherwise a
                                // DOWNLOAD start intent carries the same uri and autoplay intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selected.uri, false, true, playIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                // Group 12 only queues a download, through the bound service or a DOWNLOAD intent
                // with autoplay off; streams and items that cannot be cached are skipped.
                case 12:
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(position);
                        if (selected != null && selected.isCacheable() && !selected.trackType.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                this.audioCacheService.queueDownload(selected.uri);
                            }
                        }
                    }
                    return true;
                // Group 13 cancels a download, and only through the bound service.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem selected = this.playlist.getItem(position);
                        if (selected != null) {
                            this.audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    return true;
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                // Restart rewinds the service when this row is playing, and clears the stored
                // cache position in every case where the cache service is bound, so the row shows
                // the track from its start.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean updated = false;
                        if (this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                            this.audioService.playerType = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setPlaybackPosition(this.playlist.getUri(position), 0);
                            }
                            updated = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setPlaybackPosition(this.playlist.getUri(position), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Group 19 removes the cached copy, through the bound service or a DELETE start
                // intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(position);
                        if (selected != null) {
                            if (this.audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selected.uri);
                                startService(deleteIntent);
                            } else {
                                this.audioCacheService.deleteCachedFile(selected.uri);
                            }
                        }
                    }
                    return true;
                default:
                    break;
            }
        }
        // Unknown groups and a position of -1 go to the base class.
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores dialog and refresh state, and then builds or
     * requests the playlist; playback itself waits for the service binding made in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio621930_activity_title);
        // The controls come from a ViewStub; inflating it with NO_ID keeps the stub's own id on
        // the inflated layout, which onToolbarSwatchReady later finds as R.id.music_controls.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean gettingTrackInfo;
        // A restore brings back the track info dialog's contents, the title and the refresh flags
        // under the same keys onSaveInstanceState writes.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running, which counts as getting track info
            // when the load age is chosen below.
            if (this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.currentTrackTitle = savedInstanceState.getString("StatusText");
            if (this.currentTrackTitle != null) {
                setTrackTitle(this.currentTrackTitle);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Autoplay comes only from the intent of a fresh launch, so rotating does not start
            // the track again.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A launch from the notification returns to playback already under way, so it must not
        // start the first track.
        this.playFirstOnConnect = savedInstanceState == null && !fromNotification;
        // If the manager is already loading, its broadcast will bring the playlist, so no new
        // request is made.
        if (!Audio621930_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio621930_track_types, R.array.Audio621930_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // While track info is shown or being fetched the load is asked with age 0;
                // otherwise with 86400000 ms (24 hours).
                startPlaylistLoad(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A list that needs no expansion is built straight from the four resource arrays
                // with the current modes and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.templateName = "Audio621930/playlist_4";
                Playlist.PlaylistExpander filledExpander = playlistExpander.fromResources(this, R.array.Audio621930_track_files, R.array.Audio621930_track_titles, R.array.Audio621930_track_descriptions, R.array.Audio621930_track_types);
                filledExpander.source = Playlist.Source.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.activityClassName = getClass().getName();
                this.playlist = filledExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The flags are only worked out on a fresh launch; a restore keeps the saved values.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio621930_track_types, R.array.Audio621930_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion already under way shows the refresh spinner, or queues it until the
            // menu exists.
            if (Audio621930_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(3);
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes the controls take the toolbar theme's colours until onToolbarSwatchReady
        // supplies real ones.
        applyColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 shows track info in an inflated view that onPrepareDialog
     * fills, and 3 is the indeterminate progress shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState
                // reach into it after the dialog exists.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress cancels the running fetch and removes the dialog, so a
                // later request builds a new one and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Audio621930.this.removeDialog(3);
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
     * Inflates the options menu, pins the share item to the bar, and keeps the refresh item only
     * when a refresh action is needed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareMenuItem) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner asked for before the menu existed is shown now that the refresh item is
            // known.
            if (this.progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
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
     * Cancels a running info fetch and stops the blink timer before the activity goes away; the
     * player reference is dropped here too.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        this.blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean activityOk = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                activityOk = true;
                break;
            // The scroll position is saved before expanding, so refreshPlaylistView can return to
            // it when the expanded list arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                activityOk = true;
                break;
            // The three repeat entries act only when a playlist exists; otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    activityOk = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    activityOk = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    activityOk = true;
                }
                break;
            // Share text prefers the service's now-playing text (unless it is "no track") plus the
            // remote uri; without a prepared player it comes from the current playlist item, and
            // the station name is the last fallback.
            case R.id.share:
                String stationName = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String titleText = this.audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        stationName = getString(R.string.listening_to, new Object[]{titleText});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (stationName.length() > 0) {
                            stationName = stationName + " ";
                        }
                        stationName = stationName + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    stationName = getListeningText(this.playlist.getCurrentItem());
                }
                if (stationName.length() == 0) {
                    stationName = getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationIndex)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", stationName);
                startActivity(intent);
                activityOk = true;
                break;
            // The shuffle entries leave activityOk false, so the base class also gets the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                activityOk = true;
                break;
            default:
                break;
        }
        return activityOk || super.onOptionsItemSelected(item);
    }

    /**
     * Saving the scroll index here lets restoreScrollPosition return to it after the list is
     * rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields before it shows, and starts the fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section is shown only when its text is non-empty, and its heading and line
                // are hidden with it.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    View headingBorder;
                    View sectionHeader;
                    TextView sectionContent;
                    TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title shows the "no title" string instead of a
                        // blank.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            titleTextView.setText(this.trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    headingBorder = this.trackInfoView.findViewById(R.id.artist_heading);
                    sectionHeader = this.trackInfoView.findViewById(R.id.artist_line);
                    sectionContent = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (headingBorder != null) {
                            headingBorder.setVisibility(View.VISIBLE);
                        }
                        if (sectionHeader != null) {
                            sectionHeader.setVisibility(View.VISIBLE);
                        }
                        if (sectionContent != null) {
                            sectionContent.setText(this.trackInfoArtist);
                            sectionContent.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingBorder != null) {
                            headingBorder.setVisibility(View.GONE);
                        }
                        if (sectionHeader != null) {
                            sectionHeader.setVisibility(View.GONE);
                        }
                        if (sectionContent != null) {
                            sectionContent.setVisibility(View.GONE);
                        }
                    }
                    headingBorder = this.trackInfoView.findViewById(R.id.album_heading);
                    sectionHeader = this.trackInfoView.findViewById(R.id.album_line);
                    sectionContent = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (headingBorder != null) {
                            headingBorder.setVisibility(View.VISIBLE);
                        }
                        if (sectionHeader != null) {
                            sectionHeader.setVisibility(View.VISIBLE);
                        }
                        if (sectionContent != null) {
                            sectionContent.setText(this.trackInfoAlbum);
                            sectionContent.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingBorder != null) {
                            headingBorder.setVisibility(View.GONE);
                        }
                        if (sectionHeader != null) {
                            sectionHeader.setVisibility(View.GONE);
                        }
                        if (sectionContent != null) {
                            sectionContent.setVisibility(View.GONE);
                        }
                    }
                    headingBorder = this.trackInfoView.findViewById(R.id.year_heading);
                    sectionHeader = this.trackInfoView.findViewById(R.id.year_line);
                    sectionContent = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (headingBorder != null) {
                            headingBorder.setVisibility(View.VISIBLE);
                        }
                        if (sectionHeader != null) {
                            sectionHeader.setVisibility(View.VISIBLE);
                        }
                        if (sectionContent != null) {
                            sectionContent.setText(this.trackInfoYear);
                            sectionContent.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingBorder != null) {
                            headingBorder.setVisibility(View.GONE);
                        }
                        if (sectionHeader != null) {
                            sectionHeader.setVisibility(View.GONE);
                        }
                        if (sectionContent != null) {
                            sectionContent.setVisibility(View.GONE);
                        }
                    }
                    headingBorder = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    sectionHeader = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    sectionContent = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (headingBorder != null) {
                            headingBorder.setVisibility(View.VISIBLE);
                        }
                        if (sectionHeader != null) {
                            sectionHeader.setVisibility(View.VISIBLE);
                        }
                        if (sectionContent != null) {
                            sectionContent.setText(this.trackInfoShoutcast);
                            sectionContent.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingBorder != null) {
                            headingBorder.setVisibility(View.GONE);
                        }
                        if (sectionHeader != null) {
                            sectionHeader.setVisibility(View.GONE);
                        }
                        if (sectionContent != null) {
                            sectionContent.setVisibility(View.GONE);
                        }
                    }
                    View header = this.trackInfoView.findViewById(R.id.description_heading);
                    View line = this.trackInfoView.findViewById(R.id.description_line);
                    sectionContent = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (sectionContent != null) {
                            sectionContent.setText(this.trackInfoDescription);
                            sectionContent.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the filled content has been
                            // laid out; scrolling earlier would be clamped to the old content
                            // height.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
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
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (sectionContent != null) {
                            sectionContent.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Copied to a final local so the callbacks below refer to this item even after
                // trackInfoItem changes.
                final AudioItem pendingItem = this.trackInfoItem;
                if (pendingItem != null) {
                    // Live streams go to a Shoutcast fetch unless their uri was the last to fail;
                    // a failed uri gets the empty placeholder at once, with no network access.
                    if (pendingItem.trackType.isLiveStream()) {
                        if (isNewUrl(pendingItem.uri)) {
                            this.trackInfoItem = pendingItem;
                            TrackInfoListener streamCallback = new TrackInfoListener() {
                                @Override
                                public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
                                    // A null result or the shared empty StreamMetadata instance
                                    // marks this uri as bad, so the next request for it skips the
                                    // network fetch.
                                    if (trackInfo == null || trackInfo == StreamMetadata.empty()) {
                                        lastBadHtml = pendingItem.uri;
                                    }
                                    showTrackInfo(pendingItem, trackInfo);
                                }
                            };
                            // The task is kept so cancelling the progress dialog or onDestroy can
                            // stop it.
                            ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(streamCallback);
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{pendingItem.uri});
                            return;
                        }
                        showTrackInfo(pendingItem, StreamMetadata.empty());
                        return;
                    }
                    this.trackInfoItem = pendingItem;
                    // Callback shared by the asset and file fetches; it clears the pending state,
                    // then on the UI thread swaps the progress dialog for dialog 2 filled with the
                    // tags and the item's title and description.
                    TrackInfoListener fileCallback = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = pendingItem.title;
                                        trackInfoArtist = trackInfo.artist;
                                        trackInfoAlbum = trackInfo.album;
                                        trackInfoYear = trackInfo.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pendingItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        Audio621930.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are read from the APK through a file descriptor; other non-live
                    // tracks go to StreamInfoTask with their uri.
                    if (pendingItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(fileCallback);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String path = pendingItem.uri;
                            // A missing playlist is turned into an IOException so it reaches the
                            // same catch block as a failed open.
                            if (this.playlist == null) {
                                throw new IOException("No playlist for asset item");
                            }
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path is the playlist folder joined to the item uri. For
                            // example, folder "music" and uri "a.mp3" give "music/a.mp3", and an
                            // empty or null folder gives "a.mp3". The folder is read from the
                            // playlist field; without a playlist the open is treated as failed.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio621930.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask streamInfoTask = new StreamInfoTask(fileCallback);
                    this.trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{pendingItem.uri});
                    return;
                }
                // With no pending item, for example after cancelling, the progress dialog is
                // removed and an error is shown.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio621930.this.removeDialog(3);
                            Toast.makeText(Audio621930.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            default:
                return;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu orderingSubMenu = null;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            orderingSubMenu = shuffleItem.getSubMenu();
        }
        if (orderingSubMenu != null) {
            shuffleItem = orderingSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (shuffleItem != null) {
                shuffleItem.setChecked(true);
            }
        }
        orderingSubMenu = null;
        shuffleItem = menu.findItem(R.id.repeat_mode);
        if (shuffleItem != null) {
            orderingSubMenu = shuffleItem.getSubMenu();
        }
        if (orderingSubMenu != null) {
            MenuItem repeatItem;
            int repeatOptionId = R.id.repeat_mode_off;
            switch (getRepeatMode()) {
                case ONE_TRACK:
                    repeatOptionId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatOptionId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }
            repeatItem = orderingSubMenu.findItem(repeatOptionId);
            if (repeatItem != null) {
                repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound codes passed from requestSoundPermission; a first grant
     * result of 0 (granted) sets the sound type they map to (1, 2 or 4) for the saved row.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSoundFromTrack(this.permissionPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSoundFromTrack(this.permissionPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSoundFromTrack(this.permissionPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the result, so a denial does not leave it
        // waiting.
        this.permissionRequest = -1;
        this.permissionPosition = -1;
    }

    /**
     * On return to an expandable list, the manager's stored status picks the next step: EXPANDED
     * expands again, and SAVED reloads the file with an age of 86400000 ms (24 hours).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio621930_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        // Marks that the activity is being recreated with a retained instance; onPause resets the
        // flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the refresh flags and the title under the keys onCreate
     * reads back, including the "LastBad7Html" key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is shown; otherwise
        // the stored value is left out.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.currentTrackTitle);
    }

    /**
     * Binds the player and cache services and registers the four local receivers, each guarded so
     * a second onStart without onStop adds nothing; then the controls are refreshed from whatever
     * service is already connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The playback mode is read from preferences on every start.
        this.playerType = PodcastPreferences.getPlaybackMode(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the connection comes later through
            // playerConnection.
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bind to the cache service
        if (!this.cacheBound) {
            this.cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        // The playlist manager's broadcasts must be heard before any load or expand request from
        // onCreate or onRestart completes.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio621930.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621930.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621930.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
        }
        // Runs before the binding completes, so on a cold start it usually shows the inactive
        // state until onServiceConnected refreshes again.
        refreshPlayerState();
    }

    /**
     * Saves an expandable playlist unless a save is running, stops the cache sync, unbinds both
     * services, unregisters every receiver and drops the cached views; onStart rebuilds all of it.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio621930_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // bindRequested also covers a bind that never connected, which still has to be unbound.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        // The title view and seek bar are dropped so the next refresh finds them again in the
        // current layout.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Paints the controls bar with the swatch colour, where -1 means no colour, then recolours the
     * controls with the swatch's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantBackgroundColor, int titleAndIconTextColor) {
        if (vibrantBackgroundColor != -1) {
            this.toolbarColor = vibrantBackgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(titleAndIconTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Takes the playlist manager's results: a loaded or expanded list replaces the activity's
     * list, a missing file starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev731714.app796868.Audio621930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // The check runs before the playlist is replaced, so it compares the service's
                // list with the previous playlist; a null service also clears updateService, which
                // keeps the later setPlaylist from touching it.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
                    updateService = false;
                }
                // The modes are read before replacement, because their fallbacks consult the
                // playlist field, and are then put on the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio621930_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing before the rows refresh lets the service keep its current track when
                    // the loaded list has the same id.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is saved again straight away through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlayerState();
                    // If the service was left paused on this list, the blink starts at once
                    // instead of waiting for a state broadcast.
                    if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            // No saved list could be loaded, so it is rebuilt from the resource arrays.
            if ("com.mivorio.dev731714.app796868.Audio621930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like a loaded list, without the extra save and player refresh, and the
            // spinner is hidden whether or not a list came back.
            if ("com.mivorio.dev731714.app796868.Audio621930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio621930_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }
            if (!"com.mivorio.dev731714.app796868.Audio621930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev731714.app796868.Audio621930.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Registered in onStart and unregistered in onStop, like the other receivers.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and both services through this reference from its background
        // thread.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Follows the audio service's broadcasts, ignoring all of them unless the service is playing
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and a zeroed position, so the
                    // controls react before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPause(false);
                        stopBlink();
                        // A stopped player clears a real title but keeps the "no track" text.
                        if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes everything, which also restarts the once-per-second
                        // progress updates.
                        refreshPlayerState();
                        updatePlayPause(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPause(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, since a row shows whether its track is
                // playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Seeks reported by the service move the bar and the elapsed time together; 0
                    // is used when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                }
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text shows "no track"; while stopped, a real
                // title is replaced by empty text instead of the service's text.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // An error broadcast shows its message in the title line.
            if (!"com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist track in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; every read of playlist and services in the
         * background goes through it.
         */
        Audio621930 activity;

        /**
         * Walks every playlist track known to the cache: downloaded flags are matched to the
         * files, queued downloads are queued again, and with a player the current track gets its
         * playing, streaming or paused state; returns whether anything was written.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isDownloaderEnabled();
                AudioService playerService = activity.audioService;
                if (playerService != null) {
                    // Only when the service plays this playlist can a row be the playing one;
                    // otherwise the placeholder item stands in as the playing item.
                    boolean isActive = currentPlaylist.hasSameId(playerService.getPlaylist());
                    AudioItem playingItem = isActive ? playerService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // The loop checks for cancellation each step, so a task replaced by
                    // startCacheSync or stopped in onStop ends early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameTrack(playingItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A record marked downloaded whose file is gone, or whose
                                    // storage is disabled, is marked not completed.
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are handed to the downloader again only while it is
                                // enabled, and only when they can be cached and are not live
                                // streams.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.trackType.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isActive && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                // The current track's state follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused.
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!playerService.isPaused()) {
                                        // A current track that is neither playing nor paused keeps
                                        // its state and does not count as a change.
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run, with the same rules as above.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCompleted(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and unboxing hold.
            Boolean changed = (Boolean) result;
            // A cancelled task does not redraw, so only the latest sync updates the rows, and only
            // when it changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
