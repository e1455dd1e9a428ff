/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService. onStart binds AudioService and AudioCacheService
 * and registers four local broadcast receivers, and onStop undoes all of them, so audioService,
 * cacheService and the receivers are only live between those two calls. The playlist is either
 * built at once from resource arrays or requested from Audio622388_PlaylistManager, whose LOADED
 * or EXPANDED broadcast later installs it, hands it to the service and refreshes the adapter.
 * Per-track context actions set sounds after permission round trips that carry the choice in
 * pendingRequestCode and pendingTrackIndex, fetch track info through dialog 3 and then dialog 2,
 * share text, and manage cached downloads.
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, so every button and row action lands in the onClick,
 * onItemClick and onCreateContextMenu methods below.
 */
public class Audio622388 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Set only from onToolbarSwatchReady when the swatch color is not -1, and used there as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing.
     * updatePlayerUi and AudioServiceReceiver compare it with the no_track string to decide
     * whether the title may be replaced, and it is saved under "StatusText" so the title survives
     * recreation.
     */
    private String statusText;

    /**
     * Filled in by playerConnection.onServiceConnected and set to null in onDestroy; every use is
     * either null-checked or guarded by isPlayingCurrentPlaylist, which itself requires it to be
     * non-null.
     */
    private AudioService audioService;
    /**
     * Filled in by cacheConnection and cleared when that service disconnects; context actions fall
     * back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private Audio622388.AudioServiceReceiver audioReceiver;
    private Audio622388.PlaylistManagerReceiver playlistReceiver;
    private Audio622388.SetRingtoneReceiver ringtoneReceiver;
    private Audio622388.AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;

    private boolean retainingConfig;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The sound type waiting on a permission answer: 1 ringtone, 2 notification sound, 3 alarm
     * sound, -1 nothing pending. The same number is used as the request code for
     * requestPermissions, so onRequestPermissionsResult can tell the type from its requestCode.
     * Every branch that ends the flow, whether it succeeds, is refused or is cancelled, puts it
     * back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true only
     * for expandable playlists and is saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it through showRefreshAction, and hideRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist comes through Audio622388_PlaylistManager rather than straight from
     * resources; it gates saving the playlist in onStop and reloading it in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is consumed, set back
     * to false, the first time both the service and a playlist are present, in either
     * onServiceConnected or refreshPlaylistAdapter.
     */
    private boolean autoPlayOnStart;
    private Playlist playlist;
    /**
     * Stays -1 here and is passed to StationNames.getName to build the share text when no track
     * text can be made.
     */
    int radioId = -1;
    private MenuItem refreshMenuItem;
    /**
     * Row index of the track waiting for a sound to be set, paired with pendingRequestCode and
     * reset to -1 with it.
     */
    private int pendingTrackIndex = -1;
    private PlaybackMode playbackSource = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * Both colors keep this start value until applyToolbarTheme finds a color; primaryColor tints
     * the play controls and texts, secondaryColor the shuffle and repeat indicators while they are
     * off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding turns true as soon as bindService is called and serviceBound once the
     * connection arrives. onStart binds only when both are false, so a bind still in flight is not
     * repeated, and onStop unbinds when either is true, so a pending bind is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the boolean returned by bindService for the cache service; a disconnect does not clear
     * it, so onStop still unbinds.
     */
    private boolean cacheBound;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * All five option flags start true and nothing here changes them; they gate the context menu
     * entries and the share action in the options menu.
     */
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blink tick, so the elapsed-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity object is constructed, so it posts to the thread that built the
     * activity; showTrackInfo and onPrepareDialog use it to run dialog work there.
     */
    private final Handler uiHandler = new Handler();
    private PlaylistLoadTask progressHelper;
    private SeekBar seekBar;
    /**
     * The cache reconciliation pass that is currently running; startCacheUpdate cancels it before
     * starting a new one and onStop cancels it.
     */
    private Audio622388.CacheUpdateTask cacheTask;
    private int screenRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. It takes precedence over autoPlayOnStart and is reset to -1 after one use.
     */
    private int autoPlayTrack = -1;

    /**
     * The content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it from the
     * track fields below, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The fields down to trackDescription hold what dialog 2 shows. showTrackInfo fills them, and
     * they are saved and restored with the instance state so the dialog can be filled again after
     * the activity is recreated.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The track whose info is being fetched. The track info context action sets it before
     * showDialog(3), and onPrepareDialog(3) starts a lookup for it. It is saved as
     * "GettingTrackInfo", which makes onCreate pass a zero max age to the playlist load.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when the result arrives.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * The uri of the last live stream whose lookup gave no data. hasNewBadHtml compares against it
     * so that asking again for the same stream shows empty info at once instead of starting a new
     * lookup; it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be shown; set by showTrackInfo, cleared by the dialog's OK and
     * cancel handlers, and saved so that onSaveInstanceState keeps the scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * Connection to AudioService. On connect it adopts or supplies a playlist and starts any
     * pending autoplay; it is used both by onStart and by playTrackAt when they bind.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioService, get the service instance from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // The service comes out of the binder's serviceReference, and the checks below still
            // allow it to be null. The bound flag is set before updatePlayerUi runs so that later
            // calls see the connection as live.
            serviceBound = true;
            updatePlayerUi();

            // Blink the elapsed time while our playlist is paused
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // The elapsed-time label starts blinking right away when the service is already
                // paused on this screen's playlist, the same rule PlaylistManagerReceiver uses
                // after a load.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If we already have a playlist and the service is ready
            if (playlist != null && audioService != null) {
                // Three cases: the service holds a non-empty playlist with the same id, the
                // service holds a non-empty playlist with another id, or it has none or an empty
                // one. Only the first and last cases change anything.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance makes this screen and the service share one
                    // Playlist object, so the current index and shuffle order stay the same on
                    // both sides.
                    if (playlist.hasSameId(servicePlaylist)) {
                        // Same playlist, use the service's instance
                        playlist = servicePlaylist;
                        // Every place that hands a playlist to the service, or adopts one from it,
                        // also resets playerType to 0. Keep that pairing when adding new paths.
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);

                        // Update playlist in the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter is only there once refreshPlaylistAdapter has run; until
                        // then the playlist field is enough and the adapter picks it up later.
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist, so attach the one we have
                    audioService.setPlaylist(playlist);
                    // Paired with setPlaylist as the comment above requires.
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }

                // Autoplay is allowed only when the service is stopped, or paused on some other
                // playlist. For example, if the service is paused on this same playlist,
                // canAutoPlay is false and the paused track is not restarted.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                // The autoplay checks sit inside the playlist-and-service test, so if the playlist
                // arrives later the flags stay set and refreshPlaylistAdapter performs the same
                // checks then. Both flags are cleared here whether or not playback starts, so
                // autoplay happens at most once.
                if (autoPlayTrack >= 0) {
                    // If "autoplay" track set from the launching intent, play it
                    if (canAutoPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // If we had no saved instance state then auto-play
                    if (canAutoPlay)
                        playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }

            // The indicators are drawn from the saved modes as soon as the service is known,
            // because the getters fall back to the playlist and service values only when the
            // preferences cannot be read.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, bound in onStart. Once connected it loads the cache
     * records, gives the service to the adapter and starts a reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioCacheService, get the service instance from the binder
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // The cache service selects "audio_cache.dat" and then merges this screen's own
            // "Audio622388_cache.dat" into it, in that order, before anything reads from it.
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio622388_cache.dat");

            // The rows show the tracks' cache state.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
            }
            // Called last, because the reconciliation pass does nothing while owner.cacheService
            // is null.
            startCacheUpdate();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheBound is left as it is, so onStop still calls unbindService for this
            // connection.
            cacheService = null;
            progressHelper = null;
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible. It is started while
     * this playlist is paused, and resetBlinkTimer stops it and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time once, then posts itself again after 1000 ms for as
     * long as the service reports it is playing. The chain ends when playback stops, when the
     * service is gone, or when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the label then shows 0:00.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(current);
                        setCurrentTime("0:00");
                    }
                    // Only a playing service schedules the next tick, so a paused track leaves the
                    // bar where it is.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line as "title (artist, album, year) uri", skipping empty parts and their
     * commas. For example, title "Song", no artist, album "LP" and year "1999" give "Song (LP,
     * 1999)". The uri is appended after a space only when the item says it is shareable. A missing
     * title falls back to the bare uri. A null item yields "".
     */
    private String describeTrack(AudioItem currentItem) {
        // The name starts empty, and an empty result makes callers fall back to the station name.
        String trackName = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                // True when at least one of artist, album or year is non-empty, which decides
                // whether a parenthesised part is added. For example, artist "A", no album and
                // year "2001" give "Song (A, 2001)".
                boolean havePrivateData = (artist != null && artist.length() > 0) ||
                        (album != null && album.length() > 0) ||
                        (year != null && year.length() > 0);
                if (havePrivateData) {
                    title += " (";
                    if (artist != null && artist.length() > 0) {
                        title += artist;
                        if (album != null && album.length() > 0) {
                            title += ", " + album;
                        }
                        if (year != null && year.length() > 0) {
                            title += ", " + year;
                        }
                    } else if (album != null && album.length() > 0) {
                        title += album;

                        if (year != null && year.length() > 0) {
                            title += ", " + year;
                        }
                    } else if (year != null && year.length() > 0) {
                        title += year;
                    }
                    title += ")";
                }
                // isRemote() is the test that decides whether the uri is added after a space;
                // "Song" with uri "u" gives "Song u".
                if (currentItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentItem.uri;
                }

                trackName = title;
            } else {
                // With no title, the uri alone becomes the name, but only when it is non-empty.
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    trackName = currentItem.uri;
                }
            }
        }
        // A non-empty name is wrapped in the listening_to format string; the share paths use the
        // result as the text to send.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    /**
     * Entry point for setting a sound from a row, with which as 1 ringtone, 2 notification or 3
     * alarm. Both values are stored first because, when the storage permission is missing, the
     * answer comes back later in onRequestPermissionsResult with which as its request code.
     */
    private void setRingtoneOrSound(int which, int trackIndex) {
        pendingRequestCode = which;
        pendingTrackIndex = trackIndex;

        // Without WRITE_EXTERNAL_STORAGE the action waits for a permission answer; with it, the
        // action runs at once in the else branch below.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Inside this listener, which is the dialog button, not the sound
                                // type. The type stays in pendingRequestCode, and that value is
                                // used as the request code.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio622388.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // Any button other than OK drops into the negative branch and
                                    // clears the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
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
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        which);
            }
        } else {
            // The permission is already held, so the sound is set now; a which outside 1 to 3 does
            // nothing, and the pending values are still cleared below.
            switch (which) {
                case 1: {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio622388_PlaylistManager to load "Audio622388_playlist.json" if it is no older than
     * maxAge milliseconds. The answer comes back as PLAYLIST_LOADED, which installs the playlist,
     * or PLAYLIST_NOT_LOADED, which starts an expansion. A day is 24 * 60 * 60 * 1000 = 86,400,000
     * ms.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622388.PlaylistManager.action.LOAD",
                null, this, Audio622388_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622388_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the pending task and item first, so cancelling the progress dialog afterwards does
     * nothing. The dialog work is posted to the UI handler. It removes progress dialog 3 and then
     * shows info dialog 2. A live stream's info fills the title and the stream status, a file's
     * info its artist, album and year; the description always comes from the item.
     */
    void showTrackInfo(AudioItem item, StreamMetadata info) {
        pendingInfoTask = null;

        pendingInfoItem = null;
        if (uiHandler != null) {
            // The lookup tasks call back through this method, so the dialog and the track fields
            // are changed only on the handler's thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is removed, not just dismissed, so the next showDialog(3) builds a
                    // fresh progress dialog and runs onPrepareDialog again.
                    removeDialog(3);

                    String desc = "";
                    // StreamMetadata.empty() is compared by identity, so only that exact object
                    // counts as having no data.
                    boolean hasInfo = info != null && info != StreamMetadata.empty();
                    // For a live stream with data, the title becomes the item title, two line
                    // separators and the song title, and desc lists the online status, current and
                    // unique listeners, peak, maximum and bitrate, one per line.
                    if (hasInfo && item.trackType.isLiveStream()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        desc = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                    }

                    trackShoutcast = desc;
                    // Artist, album and year are copied whenever info is present, whatever the
                    // track type; empty strings make onPrepareDialog hide those rows.
                    trackArtist = hasInfo ? info.artist : "";
                    trackAlbum = hasInfo ? info.album : "";
                    trackYear = hasInfo ? info.year : "";
                    trackDescription = item.description;
                    // New info always opens at the top; only a restored dialog keeps an earlier
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // onPrepareDialog(2) copies the fields set above into the dialog views.
                    showDialog(2);

                    // A live stream that gave no data is remembered, so asking for its info again
                    // skips the lookup until another uri replaces it.
                    if (!hasInfo && item.trackType.isLiveStream()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, saves it under
     * "PLAYLIST_MODE" and shows message as a toast when it is non-empty; the options menu passes
     * null and shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;

                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    // When the service shares the same instance, it was already shuffled just
                    // above, so it is not shuffled a second time.
                    if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save it
        SharedPreferences sp = getPrefs();
        // commit writes the mode before returning, so getShuffleMode reads the new value right
        // away.
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE tints the indicator with primaryColor; every other mode resets the drawable and
     * tints it with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on this screen's playlist, redraws the indicator
     * and saves the mode under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save it
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. ALL_TRACKS and OFF share the plain repeat icon and
     * differ only in tint, primary against secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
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
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }
            indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons go to the same listener, which tells them apart by the button id;
     * cancelListener handles back and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener) // Listener for when OK button clicked
                .setNegativeButton(android.R.string.cancel, okListener) // Listener for when Cancel button clicked
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The play state counts only for this screen's playlist. For example, while the service is
        // playing some other playlist, playing is false, so the play button is shown and the pause
        // button hidden.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null url counts as new.
     */
    private boolean hasNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so a new message replaces the text on screen
            // instead of queuing behind the last one.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Used when WRITE_SETTINGS is not allowed. After the explanation, OK opens the system screen
     * with request code 50, and onActivityResult resumes with the stored type and row once it
     * comes back.
     */
    private void requestWriteSettingsPermission(final int which, final int trackIndex) {
        pendingRequestCode = which;
        pendingTrackIndex = trackIndex;

        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Here too, which is the dialog button; the sound type was stored in
                        // pendingRequestCode beforehand.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The intent data names this app's package, so the settings screen
                                // opens on this app's entry.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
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
     * The label is looked up once and cached; setTotalTime and setTrackTitle use the same lazy
     * lookup.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * A toolbarColor of -1 means no color was given, and the primary color then comes from the
     * toolbar theme attribute when the current theme defines one. The result then tints the play,
     * pause, previous and next buttons and the time and title texts.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            // No color given, take the primary color from the toolbar theme if one is defined
            int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, toolbarTheme));
                primaryColor = toolbarColor;
            }
        } else {
            primaryColor = toolbarColor;
        }
        // Without a toolbar theme, secondaryColor equals primaryColor, so the indicators look the
        // same whether they are on or off.
        secondaryColor = primaryColor;

        // Lookup a toolbar_theme attribute in current theme
        int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        // With a toolbar theme, getInactiveColor derives the off color from that theme and
        // primaryColor.
        if (toolbarTheme != 0) {
            secondaryColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Each view is looked up and tinted only when it exists, so a layout without one of them
        // is skipped quietly.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        time = (TextView) findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
    }

    /**
     * The checks run in this order: storage mounted, playlist present, valid index, not a live
     * stream, phone support for TYPE_RINGTONE. Each failure shows a long toast and stops. On
     * success SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void startSetRingtone(int trackIndex, int what) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(what)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An index outside the playlist gives a null item, which leads to the
            // could-not-get-item toast.
            AudioItem currentItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (currentItem != null) {
                if (currentItem.trackType.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(what)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The phone check applies only to the ringtone type; notification and alarm sounds
                // go ahead without it.
                if (!canSetRingtone() && what == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // The service reports back with RINGTONE_SET or ERROR broadcasts, which
                // SetRingtoneReceiver is registered for.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", currentItem);
                intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", what);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves this screen's playlist to index, hands the playlist to the service, and sends the play
     * action with TRACK_INDEX. Nothing happens unless the adapter has an item at index and the
     * service is present.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The index is set even if nothing plays afterwards, so the list's current row moves
            // anyway.
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, so index must also be valid for the adapter's
        // playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (currentItem != null && audioService != null) {
            // The service may already have an attached playlist so ensure we're in sync
            audioService.setPlaylist(playlist);
            // Paired with setPlaylist, as in onServiceConnected.
            audioService.playerType = 0;
            audioService.setAutoResume(false);

            // The play intent is sent to the running service's class with that service's own play
            // action.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached view lets updatePlayerUi treat the title as not shown yet and
            // replace it with the service's now-playing text.
            trackTitleView = null;

            // When no connection is live, the same intent is used to bind, and onServiceConnected
            // then updates the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; callers only pass TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeNameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeNameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeNameId = R.string.alarm_sound;
                break;
            }
            default:
                // Any other type is a programming error and throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(typeNameId);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded before the view lookup, so it is saved with the instance state
        // even when the title view is absent.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts a full rebuild of the playlist from resource arrays in Audio622388_PlaylistManager.
     * The result comes back as PLAYLIST_EXPANDED and is saved to "Audio622388_playlist.json"
     * because SAVE_AFTER_EXPANDING is true.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622388.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio622388_PlaylistManager.class);
        // The expander carries the template, the source and the current shuffle and repeat modes,
        // so the rebuilt list starts with the modes the user has chosen.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio622388/playlist_131";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // The manager reads its playlist from this static slot, so it has to be filled before the
        // EXPAND intent is sent.
        Audio622388_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four arrays give each track's file, title, description and type, matched by position
        // across the arrays.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622388_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622388_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622388_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622388_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622388_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh item shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // calls hideRefreshAction.
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and only swaps its playlist afterwards. It then gives the
     * adapter the cache service, starts a cache pass, scrolls to the saved row and performs any
     * pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        // The adapter is built for the audio_list_row_audio622388 row layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio622388));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        // cacheService may still be null here; the adapter then gets null until cacheConnection
        // sets it, and the pass does nothing until then.
        startCacheUpdate();

        // The saved row is applied after the playlist is set, so the list has rows to scroll to.
        restoreListPosition();

        // Autoplay follows the same rule as onServiceConnected. Without the service it waits, and
        // both flags stay set for the connection to use.
        if (playlist != null && audioService != null) {
            // autoPlayTrack takes precedence, and it is cleared after this check whether or not
            // playback starts.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean same = playlist.hasSameId(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // The early return leaves autoPlayOnStart unchanged when it is already false.
                if (autoPlayOnStart) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean same = playlist.hasSameId(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                        playTrackAt(0);
                    }
                } else {
                    // Nothing to autoplay
                    return;
                }
            }
            // Reached only after an autoplay check, so each launch performs at most one.
            autoPlayOnStart = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, apart from getPreferences, which holds the
     * list position in the activity's own file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved mode first. Because loadRepeatMode defaults to OFF, the playlist and service
     * fallbacks apply only when the preferences are null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            return Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            return Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Reads "listIndex", which saveListPosition writes, and scrolls there; 0 is used when nothing
     * is saved.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int position = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Called from onPause and before a refresh, so the list can reopen at the same row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, when no row is fully visible, is stored as
            // 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        // The playlist's player state and current index are stored beside the row.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and this playlist exist and their ids match; most play-state
     * UI and controls depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()));
    }


    /**
     * Before API 23 the permission is granted at install time, so the result is always true there.
     */
    private boolean canWriteSettings() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as able, and only a phone type of NONE refuses.
     */
    private boolean canSetRingtone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item now if the menu exists; otherwise startProgressWhenReady makes
     * onCreateOptionsMenu do it once the menu is built.
     */
    private void showRefreshAction() {
        boolean waiting = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waiting = false;
        }
        startProgressWhenReady = waiting;
    }

    /**
     * Clears the pending flag too, so a later menu rebuild does not show progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Hands newPlaylist to the service while keeping the service on the track it is playing. When
     * the service already holds a different playlist with another id, it returns without attaching
     * anything.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // If the service has no playlist, the index work is skipped and the new one is
            // attached as it is.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // The comparison is with the playlist field, which callers set to newPlaylist just
                // before calling.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different id means the service is on another list, and that list is left
                    // in place.
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on as the current track
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is looked up in the new list, first as an item and
                    // then by uri. For example, index -1 with a current item whose uri sits at row
                    // 2 of the new list gives index 2.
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
                    // An index of -1, or one past the new list's end, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, even when the
                // lists were equal.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // playerType is reset right after, as every other handover does.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * seekBar is fetched again on every call because onStop clears it. The bar is enabled only
     * while the service is on this screen's playlist. Its max is the service's duration, in the
     * same units as getCurrentPosition. The title is replaced only when none is shown or it still
     * reads "no track".
     */
    private void updatePlayerUi() {
        // The bar is disabled and reset when the service is on another playlist or absent, in the
        // else branch below.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Until the service is prepared, only the progress is reset; duration, times and
                // title are left alone.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int current = audioService.getCurrentPosition();
                    String time;
                    if (current != -1) {
                        seekBar.setProgress(current);
                        time = TimeFormatter.format(current);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    // A duration of -1 shows as 0:00.
                    int duration = audioService.getDuration();
                    time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(time);
                    // This posts a progressUpdater tick; that runnable then keeps rescheduling
                    // itself while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on every call; it also replaces any listener from the
                // previous screen state.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. The seek is sent to the service only for
                        // this playlist, but the label follows the thumb in either case.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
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
                // With no playback on this playlist, everything returns to the empty state and the
                // rows are redrawn to drop any playing marker.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinkTimer();
                // The adapter is read without a recyclerView null check, so onCreate must have set
                // recyclerView before this runs.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sends SAVE for "Audio622388_playlist.json"; the manager reads the playlist from its static
     * slot, which is filled before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622388.PlaylistManager.action.SAVE",
                null, this, Audio622388_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622388_playlist.json");
        Audio622388_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both the timer and the cached label must exist. The label is forced visible because the
     * timer can stop during its invisible phase.
     */
    private void resetBlinkTimer() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int which) {
        // Negative positions come from rows that are not bound and are ignored.
        if (which < 0) return;

        playTrackAt(which);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id is the action;
     * onContextItemSelected reads both. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                // The track info entry uses group Menu.FIRST + 5 and appears only when the row has
                // an item.
                menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone support, matching the check in startSetRingtone.
            if (ringtoneOptionEnabled && canSetRingtone()) {
                menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionEnabled) {
                menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionEnabled) {
                menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareOptionEnabled) {
                menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622388_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = {};
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return activityHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only request code 50, from the WRITE_SETTINGS screen, is handled here; every code still
     * reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // When writing is now allowed, the stored type and row run again through
                    // setRingtoneOrSound, which may then ask for the storage permission too. When
                    // it is refused, the pending values are dropped.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        setRingtoneOrSound(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles every control button by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the current playlist to the service and starts at its
                    // current index, or at 0 without a playlist, even when the service was on
                    // another list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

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
                // Previous and next go to the service while it plays this playlist; otherwise they
                // only move this playlist's current index and redraw the rows.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                switch (mode) {
                    case SEQUENTIAL:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;

                    default:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row position and the group id selects the action. A position of -1
     * and any unknown group go to super; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups FIRST to FIRST + 2 are ringtone, notification and alarm, passed on as
                // types 1, 2 and 3. WRITE_SETTINGS is checked first, and the storage permission
                // after that in setRingtoneOrSound.
                case Menu.FIRST: {
                    if (ringtoneOptionEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrSound(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }

                case Menu.FIRST + 1: {
                    if (notificationOptionEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrSound(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case Menu.FIRST + 2: {
                    if (alarmOptionEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrSound(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }

                case Menu.FIRST + 3: {
                    Intent sendIntent = null;
                    if (shareOptionEnabled) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(position);
                            if (currentItem != null) {
                                String trackName = describeTrack(currentItem);
                                // When describeTrack gives nothing, the share text names the
                                // station for radioId instead.
                                if (trackName.length() == 0) {
                                    trackName = getString(R.string.listening_to, StationNames.getName(this, radioId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }

                // Sets the item and shows dialog 3; onPrepareDialog(3) then starts the lookup, and
                // showTrackInfo replaces the progress dialog with dialog 2.
                case Menu.FIRST + 5: {
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(position);
                        if (infoItem != null) {
                            pendingInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case Menu.FIRST + 10: {
                    // Download the track and play it when done
                    if (playlist != null) {
                        // Only cacheable tracks that are not live streams are downloaded; anything
                        // else does nothing.
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null && currentItem.isCacheable() && !currentItem.trackType.isLiveStream()) {
                            // The play PendingIntent and the nested playlist-load PendingIntent
                            // each get their own code from RequestCodes.next().
                            int requestCode = RequestCodes.next();
                            Playlist current = playlist;
                            String playlistName = currentItem.title;
                            // The play intent carries the track index, player type 0, the playlist
                            // id, the manager prefix, the title when there is one, and a
                            // PendingIntent that reloads the playlist file, so playback can start
                            // after the download without this activity.
                            Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                            if (current != null) {
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", current.id);
                            }
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio622388_PlaylistManager.getPrefix());
                            if (playlistName != null && !playlistName.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", playlistName);
                            }
                            Intent playlistLoadIntent = Audio622388_PlaylistManager.createLoadIntent(
                                    this, "Audio622388_playlist.json");
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null) {
                                // A bound cache service takes the request directly; otherwise
                                // AudioCacheService is started with DOWNLOAD, AUTOPLAY true and
                                // the play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(currentItem.uri, false, true, service);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", currentItem.uri);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", service);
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
                }

                case Menu.FIRST + 11: {
                    // Download the track without playing it
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null && currentItem.isCacheable() && !currentItem.trackType.isLiveStream()) {
                            // Queues the download without playing, either through the bound
                            // service or by starting it with AUTOPLAY false.
                            if (cacheService == null) {
                                Intent startIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI",
                                        currentItem.uri);
                                startIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY",
                                        false);
                                startService(startIntent);
                            } else {
                                cacheService.queueDownload(currentItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it the action does nothing.
                case Menu.FIRST + 12: {
                    if (playlist != null && cacheService != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            cacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    break;
                }

                // Both groups simply play the row.
                case Menu.FIRST + 13:
                case Menu.FIRST + 14: {
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case Menu.FIRST + 15: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service is on.
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                }

                case Menu.FIRST + 16: {
                    if (audioService != null && playlist != null) {
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                }

                case Menu.FIRST + 17: {
                    // Rewind the track to its start
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        // Rewinding the playing row seeks the service to 0 and resets the saved
                        // position in the cache. For any other row, only the cache position is
                        // reset, which needs the cache service.
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file, through the bound service or by starting it with
                // DELETE.
                case Menu.FIRST + 18: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", currentItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(currentItem.uri);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager is fetched here because onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622388_activity_title);

        // The controls layout is inflated into the stub; with NO_ID as the inflated id, the
        // inflated view keeps the id from its own layout.
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            v.setInflatedId(View.NO_ID);
            View layout = v.inflate();
            if (layout == null) {
                v.setVisibility(View.GONE);
            }
        }
        // Play, pause, previous, next and both indicators are routed to onClick.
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

        // The list, its layout manager and the button listeners must be in place before
        // refreshPlaylistAdapter or restoreListPosition run below.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track info lookup was under way when the state was saved; it makes the
        // playlist load below use a max age of 0.
        boolean restored = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem info = savedInstanceState.getParcelable("GettingTrackInfo");
            if (info != null) {
                pendingInfoItem = info;
                restored = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for FromNotification extra
        boolean fromNotification = false;
        // The launching intent can ask for a track to autoplay and can say it came from a
        // notification.
        Intent intent = getIntent();
        if (intent != null) {
            // A recreated activity ignores the autoplay extra so that rotation does not restart
            // playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Opening from a notification, or being recreated, never autoplays the first track.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // When the manager is idle, this screen decides how to get its playlist; when it is busy,
        // the running job's broadcast delivers the playlist later.
        if (!Audio622388_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio622388_track_types, R.array.Audio622388_track_files);
            if (playlistExpandable) {
                // Expandable playlists are loaded from the saved file through the manager. The max
                // age is 86,400,000 ms (one day) normally and 0 while restoring track info.
                needRefreshAction = true;
                // Accept a day-old saved playlist unless track info is being restored
                startPlaylistLoad(restored || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // A playlist that is not expandable is built here from the four resource arrays
                // with the saved modes, so it is ready before the service connects.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.templateName = "Audio622388/playlist_131";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio622388_track_files,
                        R.array.Audio622388_track_titles,
                        R.array.Audio622388_track_descriptions,
                        R.array.Audio622388_track_types);
                loaded.source = Playlist.Source.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = getClass().getName();
                playlist = loaded.build();
                // The service is usually not connected yet, so the autoplay flags stay set for
                // onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the refresh action follows expandability; after recreation the
            // restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio622388_track_types,
                        R.array.Audio622388_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is expanding, progress is shown at once or once the menu exists.
            if (Audio622388_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // Theme colors are used until onToolbarSwatchReady supplies swatch colors.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the managed dialogs: 2 shows track info and 3 is the progress dialog shown during a
     * lookup. onPrepareDialog fills or starts them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps a recreated activity from showing the
                                // dialog again.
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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog so it is rebuilt next
                // time; with no task running, cancelling only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its own icon, or removed when disabled.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when a refresh action is needed, and a progress request
        // made earlier is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater is passed on with the filled menu to the base class.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingInfoItem = null;

        // Dropping the reference makes later callbacks see no service; the blink timer is stopped
        // so it no longer touches the label.
        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            // The list position is saved before the expansion so that the refreshed list reopens
            // at the same row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                String trackName = "";
                // While the service has a prepared track, its now-playing text is shared,
                // whichever playlist it comes from, followed by the uri for remote items.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Otherwise the current item of this playlist is described the same way as a
                    // row share.
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackName = describeTrack(currentItem);
                }
                // The station name is the last fallback, so a share always has text.
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, StationNames.getName(this, radioId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackName);

                startActivity(intent);

                handled = true;
                break;

            // The shuffle entries change the mode but leave handled false, so the base class also
            // sees the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat entries act only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored each time the screen leaves the foreground.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Dialog 2 fills each section only when it has text and otherwise hides its heading,
            // divider and text; an empty title shows track_has_no_title.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known; it restores trackInfoScrollY, which is 0 for new
                            // info.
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
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;

            // Showing dialog 3 starts the lookup for pendingInfoItem. Every path ends in
            // showTrackInfo, either from a task callback or directly.
            case 3:
                // With no pending item, for example after a restore once the lookup had already
                // finished, the progress dialog is removed.
                if (pendingInfoItem != null) {
                    if (pendingInfoItem.trackType.isLiveStream()) {
                        // A live stream whose uri matches lastBadHtml skips the lookup and shows
                        // empty info right away.
                        if (hasNewBadHtml(pendingInfoItem.uri)) {
                            final AudioItem item = pendingInfoItem;
                            pendingInfoItem = item;
                            TrackInfoListener callback = new TrackInfoListener() {
                                @Override
                                public void onTrackInfoUpdated(final StreamMetadata info) {
                                    showTrackInfo(item, info);
                                }
                            };

                            // The task is kept in pendingInfoTask so the progress dialog's cancel
                            // can stop it.
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            pendingInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(pendingInfoItem, StreamMetadata.empty());
                        }
                    } else {
                        final AudioItem item = pendingInfoItem;
                        pendingInfoItem = item;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoUpdated(final StreamMetadata info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // Asset tracks are opened from the app's assets, and their info is read
                        // from the file descriptor.
                        if (pendingInfoItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingInfoTask = assetTask;
                            AssetFileDescriptor fd = null;
                            try {
                                String filePath = item.uri;
                                // The playlist folder is prefixed when it is set; for example
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                String basePath = playlist != null ? playlist.folder : null;
                                if (basePath != null && !"".equals(basePath)) {
                                    filePath = basePath + "/" + filePath;
                                }
                                fd = getAssets().openFd(filePath);
                                assetTask.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other track is looked up by its uri.
                            StreamInfoTask mediaTask = new StreamInfoTask(callback);
                            pendingInfoTask = mediaTask;
                            mediaTask.execute(item.uri);
                        }
                    }
                } else if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK and ALL_TRACKS checks the
                // off entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The request codes 1 to 3 are the sound types from setRingtoneOrSound. A cancelled
        // request gives empty result arrays, and nothing is set then.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, set the ringtone
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, set the notification sound
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, set the alarm sound
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared after every answer, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are checked; the manager may have finished a job while this
        // screen was stopped.
        if (playlistExpandable) {
            AdManager.reset();
            // Pick up a playlist the manager finished while we were stopped
            PlaylistStatus status = Audio622388_PlaylistManager.readStatus(this);
            // EXPANDED starts another expansion, and SAVED loads the file with a one-day max age.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // New playlist file saved, load it normally
                startPlaylistLoad(24 * 60 * 60 * 1000);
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

    /**
     * Marks that the activity is being kept across a configuration change; onPause sets this back
     * to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item under lookup is saved so that onCreate can mark the restore and
        // onPrepareDialog(3) can start the lookup again.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise no offset
        // is saved and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View infoView = trackInfoView.findViewById(R.id.scrollview);
            if (infoView != null) {
                trackInfoScrollY = infoView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // All track info fields are saved even when the dialog is closed.
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the playback mode preference each time the screen starts.
        playbackSource = PodcastPreferences.getPlaybackMode(this);

        // Bind to AudioService
        if (!serviceBound && !serviceBinding) {
            // BIND_AUTO_CREATE creates the service if needed; the intent carries the START action
            // and player type 0.
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to AudioCacheService
        if (!cacheBound) {
            // bindService's return value becomes cacheBound, so a failed bind is not unbound in
            // onStop.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Always register
        if (audioReceiver == null) {
            // Each receiver is created and registered only when its field is null, so a second
            // onStart without an onStop does not register it twice.
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio622388.AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // The ringtone receiver listens for RINGTONE_SET and ERROR from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio622388.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The playlist receiver covers LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR from the
        // manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622388.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622388.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622388.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio622388.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The cache receiver covers status changes, downloads, deletes and cache loads.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Audio622388.AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Runs before the connection arrives, so the controls show the empty state until
        // onServiceConnected updates them.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written to file here unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio622388_PlaylistManager.isSavingOrExpanding(this)) {
                // The manager isn't loading, so save the playlist to file now for next time
                savePlaylist();
            }
        }

        // The background pass is cancelled before the cache service is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are cleared together so that the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Every receiver is unregistered and its field set to null, which lets onStart register a
        // new one.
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

        // Clearing seekBar also ends the progressUpdater chain at its next tick; the title view
        // will be looked up again.
        trackTitleView = null;
        seekBar = null;

        // This also clears startProgressWhenReady, so a later menu does not show stale progress.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int darkColor) {
        // A color of -1 means the swatch has none, and the bar background then stays as it is.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // darkColor becomes the control color; -1 falls back to the toolbar theme inside
        // applyToolbarTheme.
        applyToolbarTheme(darkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that makes each cache record of this playlist match the files on disk and,
     * when the service is known, the player state. doInBackground returns whether anything
     * changed, and onPostExecute then redraws the rows on the UI thread.
     */
    final class CacheUpdateTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads the playlist and services
         * through it.
         */
        Audio622388 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean touched = false;
            Playlist currentPlaylist = owner.playlist;
            if (currentPlaylist != null && owner.cacheService != null) {
                // Both settings are read once per pass; with caching disabled, every downloaded
                // record is treated as missing its file.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isDownloaderEnabled();
                AudioService playerService = owner.audioService;
                if (playerService != null) {
                    // playing means the service is on this playlist; only then can a row be marked
                    // as playing, paused or streaming.
                    boolean playing = currentPlaylist.hasSameId(playerService.getPlaylist());
                    // The empty item stands in as the current item when the service is on another
                    // playlist.
                    AudioItem currentItem = playing ? playerService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, count = currentPlaylist.size();
                         i < count && !isCancelled();
                         i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentlyPlaying = item.isSameTrack(currentItem);
                            // Records are checked only for uris the cache already knows.
                            if (owner.cacheService.containsItem(uri)) {
                                CacheItem info = owner.cacheService.getCacheItem(uri);
                                // A record marked downloaded whose file is gone is set back to not
                                // completed. A file counts only if caching is enabled, the record
                                // names a non-empty file, and that file exists in the cache
                                // directory.
                                if (info.downloaded) {
                                    boolean cachedFileExists = cacheEnabled && owner.cacheService != null
                                            && info.fileName != null && info.fileName.length() > 0
                                            && new File(owner.cacheService.getCacheDirectory(), info.fileName).exists();
                                    if (!cachedFileExists) {
                                        owner.cacheService.setCompleted(uri, false);
                                        touched = true;
                                    }
                                } else {
                                    // A record in the DOWNLOADED state that is not flagged as
                                    // completed becomes completed when its file exists and NONE
                                    // when it does not.
                                    if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFileExists = cacheEnabled && owner.cacheService != null
                                                && info.fileName != null && info.fileName.length() > 0
                                                && new File(owner.cacheService.getCacheDirectory(), info.fileName).exists();
                                        if (cachedFileExists) {
                                            owner.cacheService.setCompleted(uri, true);
                                        } else {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        touched = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = info.state;
                                // With auto-download on, queued cacheable tracks that are not live
                                // streams are handed to queueDownload.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked playing or streaming becomes STOPPED once
                                    // it is not the service's current track on this playlist.
                                    if (!playing || !currentlyPlaying) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        touched = true;
                                    }
                                }
                            }
                            // The service's current row is set to STREAMING or PLAYING while
                            // playing, or PAUSED while paused; other states leave it unchanged.
                            if (playing && currentlyPlaying) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    touched = true;
                                } else if (playerService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    touched = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run, and no play states change.
                    for (int i = 0, count = currentPlaylist.size();
                         i < count && !isCancelled();
                         i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.containsItem(uri)) {
                                CacheItem info = owner.cacheService.getCacheItem(uri);
                                if (info.downloaded) {
                                    boolean cachedFileExists = cacheEnabled && owner.cacheService != null
                                            && info.fileName != null && info.fileName.length() > 0
                                            && new File(owner.cacheService.getCacheDirectory(), info.fileName).exists();
                                    if (!cachedFileExists) {
                                        owner.cacheService.setCompleted(uri, false);
                                        touched = true;
                                    }
                                } else {
                                    if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFileExists = cacheEnabled && owner.cacheService != null
                                                && info.fileName != null && info.fileName.length() > 0
                                                && new File(owner.cacheService.getCacheDirectory(), info.fileName).exists();
                                        if (cachedFileExists) {
                                            owner.cacheService.setCompleted(uri, true);
                                        } else {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        touched = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The loop stops early when cancelled, and changes made up to that point still count.
            return touched;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean touched = (Boolean) result;
            // Rows are redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && touched && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart; LocalBroadcastManager delivers these broadcasts on the main thread.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file's records are checked against the files on disk; any other
            // change redraws the rows' cache state.
            if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheUpdate();
            } else if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts a new CacheUpdateTask; one still running is cancelled first.
     */
    private void startCacheUpdate() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheUpdateTask();
        // owner is set before execute because doInBackground reads everything through it.
        cacheTask.owner = this;
        cacheTask.execute();
    }

    /**
     * Follows the service's broadcasts, but only while the service is on this screen's playlist;
     * broadcasts about other playlists are dropped by the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                // State changed
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to name a PlaybackState constant; states other
                // than the four handled here only lead to the row redraw after the switch.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing:
                        // Rebind the seekbar and start the progress updater
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlinkTimer();
                        break;

                    case Paused:
                        // Audio is paused.  Manually update UI to not show pause button
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // While preparing, the pause button shows and the time resets to 0:00 before
                    // any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinkTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // The seek bar is looked up again here because onStop may have cleared it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinkTimer();
                        // A shown title is blanked on stop, and the no_track text is left in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the rows so that the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra, defaulting to 0, and moves both
                // the bar and the label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String npText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service is stopped while a title is shown,
                // the new text is replaced by blank.
                if (npText == null || npText.length() == 0) {
                    npText = getString(R.string.no_track);
                } else if (audioService != null && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track))))) {
                    npText = "";
                }
                setTrackTitle(npText);
            } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                // An error message takes the place of the title; a null message changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Installs playlists delivered by Audio622388_PlaylistManager and ends the refresh progress
     * when an expansion finishes or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622388.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the old playlist: true when the service has no playlist or one with the old
                // id.
                boolean playingCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                // The manager hands the loaded playlist over through its static slot; a null
                // playlist changes nothing.
                Playlist loaded = Audio622388_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The playlist from the file may be outdated, so apply the
                    // saved repeat/shuffle modes before using it.
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    // The handover to the service happens before the adapter refresh, so autoplay
                    // in refreshPlaylistAdapter sees the service already holding the new list.
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writing the list back stores it with the modes applied above.
                    savePlaylist();

                    if (playingCurrentPlaylist) {
                        // Attach our playlist to service ensuring the state
                        // is at the beginning
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // The controls are refreshed for the new list, and the label blinks again if
                    // the service is paused on it.
                    updatePlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old file leads to a full expansion from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio622388.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that the file was already written because
                // SAVE_AFTER_EXPANDING was set, so there is no save here.
                boolean playingCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                Playlist expanded = Audio622388_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    // The expanded playlist may be outdated, so apply the
                    // saved repeat/shuffle modes before using it.
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingCurrentPlaylist) {
                        // Attach our playlist to service ensuring the state
                        // is at the beginning
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Progress ends whether or not the manager returned a playlist.
                hideRefreshAction();
            } else if ("com.mivorio.dev731714.app796868.Audio622388.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.Audio622388.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf needs the STATUS extra to name a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
