/*
 * Activity that lists one fixed set of audio tracks, with play, pause, previous, next, shuffle and
 * repeat controls, and runs playback through a bound AudioService and per-track caching through a
 * bound AudioCacheService. onStart binds both services and registers local broadcast receivers.
 * The connection callbacks then match the activity's playlist with the service's, and the
 * receivers refresh the seek bar, title, buttons and rows as playback, playlist loading and cache
 * state change. The playlist is either built straight from resource arrays or loaded and expanded
 * by Audio622422_PlaylistManager, which reports back by broadcast. onStop saves an expandable
 * playlist and releases the bindings and receivers that onStart set up, so the two must stay
 * paired.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so the adapter's callbacks arrive in onItemClick and
 * onCreateContextMenu below.
 */
public class Audio622422 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by all instances. isParentReachable hands it this activity and "material" to decide
     * whether the parent can be reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Track-info lookup in flight. It is kept so the progress dialog's cancel handler and
     * onDestroy can cancel it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose lookup gave no details. isNewBadHtml compares against it,
     * so asking again for that stream shows the dialog at once without a new query. It survives
     * recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Item whose details dialog 3 is fetching. onSaveInstanceState stores it as a parcelable, and
     * onCreate treats a restored value as a lookup that was under way when the activity was
     * recreated.
     */
    AudioItem pendingTrackItem;
    /**
     * True while dialog 2 should show track details. Its OK and cancel handlers clear it, and
     * onPrepareDialog leaves the dialog unfilled while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track resources need expanding by the playlist manager. When true, the playlist
     * is loaded or expanded in the background and saved in onStop, instead of being built directly
     * in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh start that did not come from a notification. It asks for the
     * first track to be played once both the playlist and the service are available, and is
     * cleared after that attempt.
     */
    private boolean autoPlayPending;
    /**
     * Display rotation recorded in onCreate. It stays -1 when no display could be read.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * It takes priority over autoPlayPending and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when the non-configuration instance is retained and cleared in onPause.
     */
    private boolean resumeAfterRetain;
    /**
     * Connection to AudioService. On connect it records the service, updates the controls, brings
     * the two playlists into agreement and runs any pending auto-play. On disconnect it only
     * clears serviceBound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName n, IBinder binder) {
            // The binder is cast to ServiceBinder, so the bound service must return one. The null
            // checks that follow still guard audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The seek bar, times, title and play/pause buttons are first brought in line with
            // what the service is doing now, before any auto-play below changes it.
            updateSeekBarAndText();

            // A service that is paused on this same playlist resumes the blinking current-time
            // display, as the Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                // Synchronize activity and AudioService playlists
                Playlist servicePlaylist = audioService.getPlaylist();
                // Only a service already holding a non-empty playlist with this playlist's id
                // makes the activity adopt the service's own instance, so both sides then share
                // one object and the adapter is pointed at it. A service with no playlist or an
                // empty one is given the activity's playlist instead. A non-empty service playlist
                // with a different id is left as it is.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // playerType and the auto-resume flag are reset the same way at every
                        // point where a playlist is handed to the service.
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so the activity's playlist becomes its
                    // playlist, with the same playerType and auto-resume reset used wherever a
                    // playlist is handed over.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }

                // Start playing a selected track if requested
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                // Auto-play starts only when the service is stopped, or paused on a playlist with
                // another id, so a track already playing or paused from this list is not
                // interrupted. For example, an AutoPlayTrack extra of 4 with the service stopped
                // plays index 4. Both requests are cleared whether or not playback started, so a
                // later reconnect does not try again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators use the stored modes, which can differ from what the service's
            // playlist carried before the handover.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it picks the cache files, gives the adapter the
     * service so rows can show cache state, and starts a CacheSyncTask to check entries against
     * the disk.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName n, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The shared "audio_cache.dat" file is selected first, then loadAndMerge is given this
            // activity's own cache file, so the two calls must stay in this order.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio622422_cache.dat");
            // The rows show the tracks' cache state.
            if (recyclerView != null && recyclerView.getAdapter() != null)
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            // The sync needs audioCacheService, so it starts only after the service has been
            // recorded.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the service reference makes download and delete requests fall back to
            // starting AudioCacheService with intents until the next connection.
            audioCacheService = null;
            cacheServiceConnectionHolder = null;
        }
    };
    /**
     * The ringtone, notification, alarm and share flags are never changed in the shown code. Each
     * one gates both its context menu entry and the handling of that entry.
     */
    private boolean alarmEnabled = true;
    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Runs on each BlinkTimer tick and flips the current-time view between visible and
            // invisible, which makes paused playback blink. hideTimer stops the timer and leaves
            // the view visible.
            TextView timer = currentTimeView;
            if (timer == null)
                return;
            timer.setVisibility(timerVisible ? View.VISIBLE : View.INVISIBLE);
            timerVisible = !timerVisible;
        }
    });
    /**
     * Holds the result of bindService for the cache service, so onStop unbinds only when binding
     * was accepted.
     */
    private boolean cacheServiceBound;
    /**
     * The one running cache sync. startCacheSync cancels it before replacing it, and onStop
     * cancels it.
     */
    private Audio622422.CacheSyncTask syncTask;
    /**
     * Polls the service about once a second to move the seek bar and current time.
     * updateSeekBarAndText first posts it, and it reposts itself only while the service is
     * playing, so pausing or stopping ends the chain.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Both the service and the seek bar can be gone by the time the posted runnable runs,
            // for example after onStop clears seekBar.
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getCurrentPosition();

            // A position of -1 means the service has none yet. The bar receives it unchanged and
            // the text shows "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // Without this repost the bar would freeze after one update. The check runs after the
            // update, so the last position before a pause is still shown.
            if (audioService.isPlaying()) {
                // Repost the Runnable
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };
    /**
     * Set from the binder on connect and cleared in onDestroy. Nearly every control checks it for
     * null because the binding is asynchronous.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The receiver for broadcasts sent by {@link AudioService}.
     */
    private Audio622422.AudioServiceReceiver audioReceiver;
    /**
     * Only ever set to null in the shown code, by the cache service's disconnect callback.
     */
    private PlaylistLoadTask cacheServiceConnectionHolder;
    /**
     * Fetched in onCreate. Every receiver in the class is registered and unregistered through it,
     * so the broadcasts stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Whether the options menu keeps its refresh item. It is true for an expandable playlist and
     * is saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean notificationEnabled = true;
    /**
     * Refresh menu item whose action view serves as the progress display while a playlist expands.
     * It is null when the menu has not been built or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last text given to the title view, saved across recreation. It is compared with the no_track
     * string to decide whether the service's now-playing text should replace it.
     */
    private String statusText;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the current-time view takes on the next blink tick.
     */
    private boolean timerVisible = false;
    /**
     * Created with the activity, so posted runnables run on its thread. Track-info callbacks use
     * it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Starting values for the active and inactive control colours. applyThemeColor replaces both
     * at the end of onCreate and again when the toolbar swatch is ready.
     */
    private int colorOn = -536870913;
    private int colorOff = -536870913;
    private int toolbarColor;
    /**
     * True once the audio service is connected. serviceBinding is set as soon as bindService is
     * called, which keeps onStart and playTrackAt from binding a second time before the connection
     * arrives.
     */
    private boolean serviceBound = false;
    /**
     * Stays set after the connection arrives. Only onStop clears both flags.
     */
    private boolean serviceBinding = false;
    /**
     * One Toast is reused, so a new message replaces the text of the one already shown instead of
     * queuing behind it.
     */
    private Toast toast = null;
    private Audio622422.PlaylistManagerReceiver playlistManagerReceiver;
    private Audio622422.SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Read from PodcastPreferences in each onStart. It is separate from audioService.playerType,
     * which this class always sets to 0.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Ringtone request kept across the permission round trips. The type is 1 for ringtone, 2 for
     * notification and 3 for alarm, the code is the track index, and -1 in either means nothing is
     * pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestCode = -1;
    /**
     * Activity's current playlist. It comes from resources, the playlist manager's broadcasts, or
     * the service's own instance when the ids match.
     */
    private Playlist playlist;
    /**
     * Passed to StationNames.getName for the share text used when a track gives no listening text.
     */
    int stationIndex = -1;
    /**
     * The six trackInfo fields hold the contents of dialog 2. onPrepareDialog renders them, and
     * they are saved and restored so a dialog open during rotation comes back with the same text
     * and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Remembers a request to show the refresh progress made before the menu existed.
     * onCreateOptionsMenu honours it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Views are looked up lazily and cached. onStop and playTrackAt null some of them so the next
     * update finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Created in onCreate and dereferenced without checks in several methods, so the layout must
     * provide R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * For example, title "Song", artist "A" and year "Y" give "Song (A, Y)". A remote URL is
     * appended after a space. With no title, the URI alone is used, and a null item, or one with
     * neither, gives "".
     */
    private String getListeningText(AudioItem item) {
        String text = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;

                // Despite the local names, the parts come from the item's artist, album and year,
                // in that order.
                String author = item.artist;
                String artists = item.album;
                String soloists = item.year;

                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasArtists = artists != null && artists.length() > 0;
                boolean hasSoloists = soloists != null && soloists.length() > 0;

                // The present parts are joined with ", " inside one pair of brackets. For example,
                // an empty artist with album "B" and year "Y" gives "Song (B, Y)", and all three
                // empty add no brackets.
                if (hasAuthor || hasArtists || hasSoloists) {
                    text += " (";
                    if (hasAuthor) {
                        text += author;
                        if (hasArtists)
                            text += ", " + artists;
                        if (hasSoloists)
                            text += ", " + soloists;
                    } else if (hasArtists) {
                        text += artists;
                        if (hasSoloists)
                            text += ", " + soloists;
                    } else if (hasSoloists)
                        text += soloists;

                    text += ")";
                }

                // A remote item also gets its URI appended even when it has a title, so shared
                // text carries a playable link.
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0)
                text = item.uri;
        }

        // A non-empty result is always wrapped in the listening_to format string. An empty string
        // is returned unwrapped, so callers can detect it and use the station name instead.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second step of setting a sound, after the write-settings step. It saves the request, then
     * either asks for storage write permission (with a rationale dialog when Android suggests one)
     * or, if already granted, starts setRingtone at once.
     */
    private void requestRingtonePermission(int type, int requestCode) {
        pendingRequestType = type;
        pendingRequestCode = requestCode;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's positive button continues to the system request. Negative or
            // cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The permission request code is the ringtone type, so
                                // onRequestPermissionsResult can map 1, 2 or 3 to a
                                // RingtoneManager type and read the track index from
                                // pendingRequestCode.
                                ActivityCompat.requestPermissions(Audio622422.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Permission is already held, so the type is mapped straight to its RingtoneManager
            // constant. A type other than 1 to 3 sets nothing, and the pending request is cleared
            // either way.
            switch (type) {
                case 1:
                    setRingtone(requestCode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(requestCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(requestCode, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestCode = -1;
        }
    }

    /**
     * Asks Audio622422_PlaylistManager to load the saved playlist JSON, passing maxAgeMillis with
     * it. onCreate and onRestart pass 86400000 ms, one day, and onCreate passes 0 while a
     * track-info dialog is showing or pending. The outcome returns as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622422.PlaylistManager.action.LOAD", null, this, Audio622422_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622422_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Callback target of the info lookups, which can run off the main thread, so the dialog work
     * is posted to handler. The task and pending item are cleared at once, which stops the
     * progress dialog's cancel handler from cancelling a task that has already finished.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // builds a fresh one through onCreateDialog.
                    removeDialog(3);
                    String shoutcast = "";
                    // StreamMetadata.empty() is compared by identity and marks "no details". Only
                    // a live stream's real result fills the listener and bitrate lines.
                    boolean hasInfo = info != null && info != StreamMetadata.empty();
                    if (hasInfo && item.trackType.isLiveStream()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // For a live stream with a current song, the title becomes the station
                        // title, a blank line, then the song. For example, "Radio" with song
                        // "Tune" gives "Radio", an empty line and "Tune".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? (item.title + lineSeparator + lineSeparator + info.getSongTitle()) : item.title;
                        // A non-zero status counts as online. The listener, peak, max and bitrate
                        // lines follow, each ended by the platform line separator except the last.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year come from a file's tags, and are blanked otherwise so
                    // values from an earlier dialog never show for this item.
                    trackInfoArtist = hasInfo ? info.artist : "";
                    trackInfoAlbum = hasInfo ? info.album : "";
                    trackInfoYear = hasInfo ? info.year : "";
                    // The description comes from the playlist item, so it shows even when the
                    // lookup gave nothing.
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top. Only a restored dialog uses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog builds dialog 2 in onCreateDialog. Every showDialog
                    // then goes through onPrepareDialog, which fills the view from the fields set
                    // above.
                    showDialog(2);
                    // A live stream that returned nothing has its URI remembered, so the next
                    // request for it skips the network query.
                    if (!hasInfo && item.trackType.isLiveStream()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlists, refreshes the
     * indicator, stores the mode under "PLAYLIST_MODE" and shows an optional toast. getShuffleMode
     * reads the stored value later.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // When the service's playlist is the same instance as the activity's, it was already
        // shuffled above. It is shuffled here only when it is a separate object or the activity
        // has no playlist, so one list is never shuffled twice.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // If playlist has been dissociated from the activity, shuffle it
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true))
                servicePlaylist.shuffle();
        }

        // SHUFFLE only changes the indicator's colour, while SEQUENTIAL and any other mode also
        // reset its drawable.
        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so the new mode is stored before the next getShuffleMode
        // reads it.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Looks the indicator up on each call, so it works before or after the controls are inflated
     * and does nothing if the layout has none.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = colorOff;
                    break;
                case SHUFFLE:
                    color = colorOn;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = colorOff;
                    break;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the repeat mode goes to the service through setRepeatMode rather than onto
     * its playlist object. It is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS use the active colour,
     * and OFF and any other mode use the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = colorOff;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = colorOn;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    color = colorOn;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = colorOff;
                    break;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when asked for and when the service is on this playlist. Exactly
     * one of play and pause is visible after each call that finds both views.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null URI that differs from the last one recorded as giving no details. A null
     * URI is never treated as new.
     */
    private boolean isNewBadHtml(String badHtml) {
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound when the app cannot write system settings. The dialog's
     * positive button opens the system write-settings screen for this package, and
     * onActivityResult, keyed by request code 50, continues with requestRingtonePermission.
     */
    private void requestSettingsPermission(int requestParameter, final int requestCode) {
        pendingRequestType = requestParameter;
        pendingRequestCode = requestCode;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestCode = -1;
            }
        });
    }

    // Hands the new playlist to the AudioService, keeping the service's current track selected if possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // No-op without a service or a new playlist. Otherwise the new playlist ends with the
        // service, except when the early return below is taken.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // Both shown callers assign the playlist field before calling, so this compares
                // the service's playlist with newPlaylist. When they are equal, the current index
                // needs no remapping.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing another list keeps it, and newPlaylist is not handed over.
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while its item there is still the item
                    // being played. For example, index -1, or an index whose item differs, makes
                    // the search below find the playing item in newPlaylist, say at 5. A miss by
                    // item and then by URI gives -1, which is applied only if isValidIndex accepts
                    // it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                // Fall back to matching the track by its URI
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so the rows show
                // playing or paused correctly after the swap.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, so a fresh service receives
            // newPlaylist unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created with empty text and filled on each call. An empty or null
            // message shows nothing.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * A themeColor of -1 means the active colour is derived from the toolbar theme's control
     * colour, and stays unchanged when the theme attribute is missing. The inactive colour is
     * computed from the active one and equals it when there is no toolbar theme.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, toolbarTheme));
                colorOn = themeColor;
            }
        } else {
            colorOn = themeColor;
        }
        colorOff = colorOn;
        int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            colorOff = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, toolbarTheme), colorOn);
        }

        // Play, pause, previous, next, the title and both times take the active colour, while the
        // shuffle and repeat indicators start inactive until their update methods recolour them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(colorOn);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(colorOn);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(colorOn);
    }

    /**
     * Checks that storage is mounted, that a playlist and item exist, that the item is not a live
     * stream and, for ringtones only, isPhoneCallIdle. It then hands the item, its folder and the
     * type to SetRingtoneService. Each failed check shows its own long toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                // An out-of-range index gives a null item and the "could not get selected item"
                // toast instead of an exception.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else {
                        // Notification and alarm sounds skip this check. Only the ringtone type is
                        // refused when isPhoneCallIdle is false.
                        if (!isPhoneCallIdle() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else {
                            // The service does the work. Its RINGTONE_SET and ERROR results return
                            // as local broadcasts to SetRingtoneReceiver.
                            Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
                            setRingtoneService.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneService.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneService.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneService);
                        }
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Starts playback at a list position: it moves the playlist's current index, reads the item
     * through the adapter, hands the playlist to the service and sends a play intent with the
     * index. The adapter must already be set, since recyclerView is dereferenced without a check.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem clickedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            clickedItem = (AudioItem) adapter.getItem(index);
        // With no adapter or item at that position, the playlist index has already moved but
        // nothing plays.
        if (clickedItem == null)
            return;

        // Start playing the selected track
        if (audioService == null)
            return;
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setAutoResume(false);
        // The intent's action comes from the service instance, so the play request goes to the
        // running AudioService class.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
        startService(intent);

        // Nulling the view makes updateSeekBarAndText treat the title as unset and take the new
        // track's now-playing text from the service.
        trackTitleView = null;

        // When the service is not yet bound, the play intent also serves as the bind intent. The
        // connection callback then refreshes the controls.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else
            updateSeekBarAndText();
    }

    /**
     * Returns "audio_event", built by lower-casing the activity type.
     */
    private static String logAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Callers pass one of the three RingtoneManager type constants. Any other value throws
     * IllegalArgumentException, including from the toast paths in setRingtone.
     */
    private String getRingtoneTypeName(int type) {
        int resource;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resource);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found, so saved state and later
        // comparisons still see the latest title.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Rebuilds the playlist from resource arrays in the background. An empty playlist built from
     * the template and the stored modes is handed to the manager as its current playlist, the
     * service receives the resource array ids with a request to save afterwards, and the refresh
     * progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622422.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622422_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.templateName = "Audio622422/playlist_144";
        playlistExpander.source = Playlist.Source.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.activityClassName = getClass().getName();
        Audio622422_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // Only resource ids travel in the intent. The manager reads the files, titles,
        // descriptions and types arrays itself.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622422_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622422_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622422_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622422_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622422_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, restores the
     * saved scroll position and starts a cache sync. Like the service connection, it runs any
     * pending auto-play once both playlist and service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622422));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        // The adapter receives the cache service even when it is still null. The cache connection
        // callback passes it again once bound.
        startCacheSync();

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else
                return;
            // Reached only after an auto-play attempt. autoPlayPending is cleared then, while a
            // refresh with nothing pending returns before this point.
            autoPlayPending = false;
        }
    }

    /**
     * Preference file for the shuffle and repeat modes, keyed "PLAYLIST_MODE" and "REPEAT_MODE".
     * It is separate from getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored value wins. Because loadRepeatMode defaults to OFF whenever preferences exist,
     * the playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant. A
     * missing key gives OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * A missing key gives SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION, for example in an empty list, is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Playback state and current track are stored with the position in the
                    // activity's own preferences. No shown code reads them back.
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
     * True when the service holds a playlist with the same id as the activity's, whatever the
     * playback state. False whenever either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isSame = false;

        if (audioService != null && playlist != null)
            isSame = playlist.hasSameId(audioService.getPlaylist());

        return isSame;
    }

    /**
     * Below API 23 there is no per-app write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        //get the actual setting value, if WRITE_SETTINGS permission was allowed for this application
        boolean retVal = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = android.provider.Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * Returns true when no TelephonyManager is available or the device reports a phone type other
     * than PHONE_TYPE_NONE. It is false only on a device without a telephony radio, and no call
     * state is read.
     */
    private boolean isPhoneCallIdle() {
        boolean idle = false;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        idle = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return idle;
    }


    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the refresh item exists, its action view is expanded now. Otherwise progressWhenReady
     * asks onCreateOptionsMenu to expand it once the menu is built.
     */
    private void showRefreshItem() {
        boolean startProgressWhenReady = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }

        progressWhenReady = startProgressWhenReady;
    }

    /**
     * Collapses the progress view and drops any deferred request, so a later menu rebuild does not
     * show it again.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    private void updateSeekBarAndText() {
        // The bar is looked up again on each call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // When the service is gone or playing another list, the controls return to an idle state:
        // bar disabled at 0, both times "0:00", the no_track title, no blinking, and rows redrawn.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            hideTimer();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);

        // Until the service is prepared, its duration and position are not used and the bar simply
        // sits at 0.
        if (audioService.isPrepared()) {
            int duration = audioService.getDuration();
            seekBar.setMax(duration);

            // If the track title text hasn't been set, take it from the audioService
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());

            // For example, a position of 65000 ms shows as TimeFormatter.format(65000), and -1
            // puts the bar at 0 with "0:00".
            int progress = audioService.getCurrentPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            // The duration is read again for the total-time text. -1 shows "0:00".
            duration = audioService.getDuration();
            if (duration != -1)
                setTotalTimeText(TimeFormatter.format(duration));
            else
                setTotalTimeText("0:00");

            if (audioService.isPlaying()) {
                // Start the progress Runnable
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener is set on every update and replaces the previous one, so there is only
        // ever one listener on the bar.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are acted on, so setProgress calls from the poll and broadcasts
                // do not seek. The time text follows the drag even when the service is on another
                // playlist and no seek happens.
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Called last so the buttons reflect the service's state after the updates above.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The manager saves whatever playlist is set as its current one, so the activity's playlist
     * must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622422.PlaylistManager.action.SAVE", null, this, Audio622422_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622422_playlist.json");
        Audio622422_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the current-time view has been found. Otherwise the blinking stops with
     * the time left visible.
     */
    private void hideTimer() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A negative position from the adapter is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        logAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu entries carry the action in their group id (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the track index in their item id, which is how onContextItemSelected
     * reads them back. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs isPhoneCallIdle to be true, matching the check in
            // setRingtone.
            if (ringtoneEnabled && isPhoneCallIdle())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622422_activity_title);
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
     * Delegates to the shared checker with this activity and "material".
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Checking whether user granted the permission or not.
        if (requestCode == 50) {
            // Request code 50 comes from the write-settings screen opened by
            // requestSettingsPermission. If the grant is now present, the saved request continues
            // to the storage-permission step, and otherwise it is dropped.
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestCode != -1)
                    requestRingtonePermission(pendingRequestType, pendingRequestCode);
            } else {
                pendingRequestType = -1;
                pendingRequestCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop are sent to the service as intents,
     * previous and next go to the service only when it is on this playlist, and the indicators
     * cycle the stored modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        Intent intent;
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before the play intent, so the play button
                // always plays from this list at its current index, or index 0 when there is no
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                startService(intent);

                logAnalyticsEvent();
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
        } else if (id == R.id.prev) {
            // When the service is on another list or missing, previous only moves the local
            // playlist's current index and redraws the rows, so the next play starts there.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
            // counts as on and switches to SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step. An unexpected mode leaves everything unchanged.
            Playlist.RepeatMode mode = getRepeatMode();
            String message = null;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            setRepeatMode(mode, message);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        boolean wasPlaying;
        // The item id carries the track index, and -1 means the entry is not a per-track action.
        // The group id selects the action below, and every group this method handles returns true.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Only the item is recorded here. showDialog(3) leads to onPrepareDialog,
                        // which starts the lookup for pendingTrackItem.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    // Without write-settings access, that grant is requested first, and
                    // onActivityResult resumes with the storage-permission step. With it, the flow
                    // goes straight to requestRingtonePermission.
                    if (canWriteSettings())
                        requestRingtonePermission(1, index);
                    else
                        requestSettingsPermission(1, index);
                }
                break;
            case 2:
                // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(2, index);
                    else
                        requestSettingsPermission(2, index);
                }
                break;
            case 3:
                // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(3, index);
                    else
                        requestSettingsPermission(3, index);
                }
                break;
            case 4:
                // Share
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        String text;
                        if (audioItem != null) {
                            text = getListeningText(audioItem);
                            // A track that yields no listening text is shared as the station name
                            // in the same listening_to format.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 11:
                // Download to the cache, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // Set up the intent that plays the track once it is downloaded
                        final int requestCode = RequestCodes.next();
                        // The play intent names the playlist id, the manager's action prefix, the
                        // title and a load intent, so AudioService can start the track after the
                        // download even if this activity's playlist is no longer in memory.
                        Playlist selectedPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        // The direct call passes autoPlay as false, while the intent fallback
                        // below sends AUTOPLAY as true. Both give the same PendingIntent.
                        boolean autoPlay = false;
                        intent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                        if (selectedPlaylist != null)
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", selectedPlaylist.id);

                        intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622422_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", trackTitle);

                        // The load intent is wrapped in its own PendingIntent with a new request
                        // code, so it does not replace the play PendingIntent created next.
                        Intent loadIntent = Audio622422_PlaylistManager.createLoadIntent(this, "Audio622422_playlist.json");

                        intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise
                            // AudioCacheService is started with the URI and the PendingIntent to
                            // fire after the download.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, autoPlay, true, pendingIntent);
                            else {
                                intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            logAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                // Download to the cache without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // Downloading without playing follows the same pattern: a direct
                        // queueDownload when bound, otherwise a DOWNLOAD intent with AUTOPLAY set
                        // to false.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            startService(intent);
                        } else
                            audioCacheService.queueDownload(audioItem.uri);
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            case 14:
            case 15:
                // Play
                playTrackAt(index);
                logAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service is on this playlist and the chosen
                    // row is its current track. A request on any other row is ignored but still
                    // counts as handled.
                    wasPlaying = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index);
                    if (wasPlaying) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    wasPlaying = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index);
                    if (wasPlaying) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Restart from the beginning
                wasPlaying = false;
                // Restart resets the cached playback position to 0 for the row. It also seeks the
                // service to 0 when the row is the track being played, and the flag is reused only
                // to decide whether rows need redrawing.
                if (audioService != null && playlist != null) {
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                        }
                        wasPlaying = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                        wasPlaying = true;
                    }
                    if (wasPlaying) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Delete from the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletion uses a DELETE intent when the cache service is not bound and a
                        // direct call otherwise.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else
                            audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                }
                break;
            // Unknown groups go to the superclass.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets up the content view, which the lookups below depend on.
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622422_activity_title);

        // The control bar is inflated from a ViewStub. With NO_ID the inflated root keeps the id
        // from its own layout, and an inflation that returns null hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // Get the recyclerView and assign a fixed size
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean handleOrientationChanges = false;

        // A restored instance brings back the dialog fields, the title, the refresh-progress flags
        // and expandability, so rotation keeps what was on screen.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup means a lookup was under way before recreation. It changes the
            // load's max age below.
            if (pendingTrackItem != null)
                handleOrientationChanges = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromSettings = false;

        // If the activity has been started from somewhere other than from a notification,
        // auto play the first track in the list.
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start. After recreation it is -1, so
            // rotating does not restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromSettings = intent.getBooleanExtra("fromNotification", false);
        }
        // For example, launching from the launcher with no extras leaves autoPlayTrack at -1 and
        // sets autoPlayPending, so the first track plays once the service and list are ready. A
        // launch with "fromNotification" true only reconnects.
        autoPlayPending = savedInstanceState == null && !fromSettings;

        // When the manager is not already loading, an expandable playlist is loaded in the
        // background and arrives by broadcast, and a plain one is built here from the resource
        // arrays and shown at once.
        if (!Audio622422_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio622422_track_types, R.array.Audio622422_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age starts at 0. The one-day value applies only when no track-info dialog is
                // showing or pending.
                long expirationInterval = 0L;
                if (!showingTrackInfo && !handleOrientationChanges)
                    expirationInterval = 86400000L;
                startPlaylistLoad(expirationInterval);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.templateName = "Audio622422/playlist_144";
                expander = expander.fromResources(this, R.array.Audio622422_track_files, R.array.Audio622422_track_titles, R.array.Audio622422_track_descriptions, R.array.Audio622422_track_types);
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                // Modes come from the stored preferences so the new playlist matches the
                // indicators from the start.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // A load is already running, for example after rotation. On a fresh start the flags
            // are set here because no saved state supplied them.
            if (savedInstanceState == null) {
                // If there was a saved instance state, the needRefreshAction boolean will have
                // been loaded in the if block above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio622422_track_types, R.array.Audio622422_track_files);
            }
            // If the expander is busy, (re)display the progress bar
            if (Audio622422_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColor to use the toolbar theme's colours until onToolbarSwatchReady
        // supplies a real one.
        applyThemeColor(-1);
    }

    // Dialog 2 shows the track info, dialog 3 the progress while it is being fetched
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused. Their contents are filled in
        // onPrepareDialog, and removeDialog forces a rebuild.
        Dialog alertDialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState read its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                alertDialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and clears pendingTrackItem,
                // so a late result does not open dialog 2 and a restore does not restart the
                // query.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                alertDialog = super.onCreateDialog(id);
                break;
        }
        return alertDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown as an action with its icon when enabled, and removed from
        // the menu otherwise.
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

        // The refresh item is kept only when the playlist can be refreshed. A progress request
        // saved before the menu existed is carried out now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument version completes the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);
    }

    /**
     * A lookup still running is cancelled and the references are dropped, so no callback reaches a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        // Cancel AsyncTasks
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        // The blink timer is stopped so it does not keep toggling the time view after the activity
        // is gone.
        blinkTimer.stop();
        super.onDestroy();
    }

    // Handle item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled is left false for the two shuffle entries, so the superclass also receives them.
        boolean handled = false;
        // Stays null, so mode changes made from the menu show no toast.
        String message = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Prefers the service's now-playing text, plus the URI for a remote item, when the
            // service is prepared. Otherwise it uses the playlist's current item, and with nothing
            // at all it falls back to the station name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track)))
                            text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached only when the service is not prepared and the playlist has a current
                    // index.
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = getListeningText(audioItem);
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                break;
            // The repeat entries are applied only when a playlist exists. Without one they fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    handled = true;
                }
                break;
            // The list position is saved before expanding, so the reloaded list can scroll back to
            // it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                logAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        // Items not handled above go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved each time the activity leaves the foreground, ready for
        // restoreListPosition.
        saveListPosition();
        resumeAfterRetain = false;
    }

    /**
     * Dialog 2 is filled from the saved track-info fields. Dialog 3 starts the lookup for
     * pendingTrackItem that will later call showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View line;
        View view;
        switch (id) {
            case 2:
                // Skipped while no details should show, for example when Android re-prepares a
                // dialog that was already closed.
                if (!showingTrackInfo || trackInfoView == null)
                    return;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Each section (artist, album, year, stream status, description) has a heading, a
                // divider line and a text view. All three are shown when the value is non-empty
                // and all three are hidden otherwise.
                view = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is restored with post, after the new text has been laid
                            // out. Scrolling at once would happen before the content height is
                            // known.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                break;
            case 3:
                // Starts the right lookup for the selected item: a stream query for live streams,
                // an asset read for asset items, and a stream query for other URIs. Each lookup
                // reports back through a TrackInfoListener.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // A live stream already known to give nothing is shown at once with empty
                    // details, skipping the progress wait.
                    if (item.trackType.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            // Both outcomes for a live stream end in showTrackInfo. An error
                            // becomes StreamMetadata.empty(), which shows the basic details and
                            // records the URI as one that gave nothing.
                            TrackInfoListener callback = new TrackInfoListener() {
                                @Override
                                public final void onTrackInfoUpdated(StreamMetadata info) {
                                    showTrackInfo(item, info);
                                }

                                public final void onStreamInfoError(String message) {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            };
                            ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(callback);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        // For files, an empty result is treated as an error: the progress dialog
                        // closes with a toast and no details dialog is shown.
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfoUpdated(StreamMetadata info) {
                                // A failed lookup gives StreamMetadata.empty().
                                if (info == StreamMetadata.empty()) {
                                    onInfoError(null);
                                    return;
                                }
                                showTrackInfo(item, info);
                            }

                            // Also called directly by the success callback on an empty result. It
                            // posts to handler so the dialog is removed on the activity's thread.
                            public final void onInfoError(String message) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            pendingTrackItem = null;
                                            Toast.makeText(Audio622422.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            infoTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                // For example, folder "music" and URI "a.mp3" open "music/a.mp3",
                                // while a null or empty folder opens "a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                // Calculate full asset file path.
                                String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                // A missing asset clears the task and item and closes the progress
                                // with an error toast.
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio622422.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // For any other URI the StreamInfoTask reads the metadata from the
                            // URI.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item, for example after the lookup was cancelled and the dialog
                    // rebuilt, the progress dialog is closed with an error toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                Toast.makeText(Audio622422.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu submenu;

        // The checked submenu entries come from the stored modes. Any shuffle mode other than
        // SEQUENTIAL checks the "on" entry.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                menuItem = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                // Repeat defaults to the "off" entry, and only ONE_TRACK and ALL_TRACKS select
                // another.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                menuItem = submenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the ringtone type set in requestRingtonePermission. The track index
        // comes from pendingRequestCode, and a refusal sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, including codes handed to the
        // superclass.
        this.pendingRequestType = -1;
        this.pendingRequestCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart. An already expanded one is expanded
        // again, and a saved one is reloaded if older than one day.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio622422_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance. onPause clears the
        // flag again.
        resumeAfterRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a lookup is pending. Its presence on restore is what makes
        // onCreate treat a lookup as under way.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while details are showing.
        // Otherwise the last value recorded in trackInfoScrollY is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter;

        // The playback mode preference is re-read on every start.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // Binds only when no binding exists or is in progress. The intent carries PLAYER_TYPE 0
        // like every other request this class sends.
        if (serviceBound == false && serviceBinding == false) {
            // Bind to the audio service
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls it, so every start registers exactly once.
        if (audioReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio622422.AudioServiceReceiver();
            // The playback receiver listens for state, now-playing text, position, track and error
            // broadcasts from AudioService.
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio622422.SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622422.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622422.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622422.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio622422.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // The cache receiver redraws rows on status, download and delete changes, and restarts the
        // sync when the cache is loaded.
        if (cacheReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Audio622422.AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Refreshes the controls right away, although the service connection may not have arrived
        // yet, in which case they show the idle state until it does.
        updateSeekBarAndText();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless a save is already running.
        if (playlistExpandable && !Audio622422_PlaylistManager.isSaving(this))
            savePlaylist();

        // The sync is cancelled before the cache service is unbound because the task uses
        // activity.audioCacheService.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // An established or pending binding is released. serviceBinding is reset here as well so
        // the next onStart binds again.
        if (serviceBound || serviceBinding) {
            // Unbinds even while the connection is still pending, which abandons that bind.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again, and the refresh progress
        // is hidden because the menu may be rebuilt.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
        // -1 means no toolbar colour was found, and the control bar keeps its background. The
        // theme colour is applied either way.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicBar != null)
                musicBar.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColor(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called by the superclass to set the activity's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives AudioCacheService broadcasts while the activity is started.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file is checked against the files on disk; any other change redraws
            // the rows' cache state.
            if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction()))
                startCacheSync();
            else if (recyclerView != null && recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
    /**
     * Registered in onStart and unregistered in onStop, like the other receivers.
     */
    private Audio622422.AudioCacheServiceReceiver cacheReceiver;

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        // A cancelled task still finishes its current item. Its onPostExecute skips the redraw
        // because isCancelled is true.
        if (syncTask != null)
            syncTask.cancel(true);
        syncTask = new Audio622422.CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's, keeps the stored modes, is synced to the service and shown. A missing saved
     * playlist triggers an expansion, and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622422.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service exists
                // and holds either no playlist or one with the old playlist's id.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));

                // Keep the saved repeat and shuffle modes on the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read from preferences before the swap, so the loaded playlist
                // takes the user's settings, not those saved inside the file.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio622422_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The modes are set before syncing, so the service's copy carries them too.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved again, with the modes just applied.
                    savePlaylist();

                    // When playing was true, the service is given the new instance directly, even
                    // where syncServicePlaylist returned without handing it over.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // The controls are refreshed, and blinking resumes if the service is paused on
                    // the new playlist.
                    updateSeekBarAndText();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist, or one too old to load, the playlist is rebuilt from
                // resources.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio622422.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));

                // Keep the saved repeat and shuffle modes on the expanded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio622422_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The progress is hidden even when no playlist came back.
                hideRefreshItem();
            } else if ("com.mivorio.dev731714.app796868.Audio622422.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.Audio622422.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws if the status string is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Broadcast receiver for the playback broadcasts sent by AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles AudioService's broadcasts. Each one is ignored unless the service is on this
         * activity's playlist, so another list's playback does not touch these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                // The AudioService state has changed; enable or disable the buttons
                // as needed.
                String stateExtra = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // The state name must match an AudioService.PlaybackState constant for valueOf to
                // succeed.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    // Preparing shows the new title and the pause button, and restarts the bar and
                    // time at zero.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        hideTimer();

                        if (seekBar != null) // Safety check
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBarAndText();
                        updatePlayPauseButtons(true);
                        hideTimer();

                        break;
                    // Pausing keeps the position on screen and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    // Stopping resets the bar and time, and clears the title unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) // Safety check
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        hideTimer();
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so they can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null)
                    return;
                // The position extra defaults to 0 when it is missing.
                int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Real text is replaced with an empty title when the
                // service is stopped and the title is already showing something other than
                // no_track.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else {
                    if (audioService == null || audioService.getPlaybackState() != AudioService.PlaybackState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    } else {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title view, not as a toast.
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the cached files and the playback state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute. doInBackground reads the activity's playlist and services from the
         * background thread.
         */
        Audio622422 activity;

        /**
         * Corrects each cached entry of the playlist on a background thread. An entry marked
         * downloaded without its file is reset, and one in DOWNLOADED state is confirmed or
         * cleared by checking the disk. The current track's playing state is also set. The result
         * says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            Playlist currentPlaylist = activity.playlist;
            // With no playlist or no cache service, nothing is checked and false is returned.
            if (currentPlaylist == null || activity.audioCacheService == null) {
                if (currentPlaylist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            } else {
                // With caching disabled, allowOffline is false and no file counts as present. For
                // example, each entry flagged downloaded that the loop reaches is then marked not
                // completed even if its file is on disk.
                boolean allowOffline = CacheSettings.isCacheEnabled();
                boolean doDownload = CacheSettings.isDownloaderEnabled();
                AudioItem currentItem = null;
                boolean matchingPlaylist = false;

                AudioService playerService = activity.audioService;
                if (playerService != null) {
                    // With a service, playback state also matters. When the playlists differ,
                    // currentItem is AudioItem.empty(), and the playing-state step below is
                    // skipped anyway because matchingPlaylist is false.
                    matchingPlaylist = currentPlaylist.hasSameId(playerService.getPlaylist());
                    if (matchingPlaylist)
                        currentItem = playerService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int count = currentPlaylist.size();

                    for (int index = 0; index < count; ++index) {
                        // Checked before each item so a cancelled sync stops early.
                        if (isCancelled())
                            break;

                        AudioItem item = currentPlaylist.getItem(index);
                        if (item == null)
                            continue;

                        // Cache entries are keyed by the item's URI.
                        String hashKey = item.uri;
                        boolean istate = item.isSameTrack(currentItem);

                        if (activity.audioCacheService.containsItem(hashKey)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(hashKey);

                            // The downloaded flag is trusted only if the named file exists in the
                            // cache directory. Otherwise the entry is marked not completed.
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                String localPath = cacheItem.fileName;
                                if (allowOffline)
                                    fileExists = activity.audioCacheService != null && localPath != null && localPath.length() > 0 && new File(activity.audioCacheService.getCacheDirectory(), localPath).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setCompleted(hashKey, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An entry in DOWNLOADED state without the flag is completed if
                                // its file exists, and reset to NONE if not. Either case counts as
                                // a change.
                                boolean fileExists = false;
                                String localPath = cacheItem.fileName;
                                if (allowOffline)
                                    fileExists = activity.audioCacheService != null && localPath != null && localPath.length() > 0 && new File(activity.audioCacheService.getCacheDirectory(), localPath).exists();

                                if (fileExists) {
                                    activity.audioCacheService.setCompleted(hashKey, true);
                                } else {
                                    activity.audioCacheService.setStatus(hashKey, CacheItem.CacheState.NONE);
                                }

                                updated = true;
                            }
                            // The state is read from the cache item fetched before the updates
                            // above.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries are queued again only when the downloader is enabled
                            // and the item can be cached and is not a live stream.
                            if (doDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.trackType.isLiveStream())
                                    activity.audioCacheService.queueDownload(item.uri);
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark left on a track that is not the
                                // service's current one is changed to STOPPED.
                                if (!matchingPlaylist || !istate) {
                                    activity.audioCacheService.setStatus(hashKey, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The service's current track is marked STREAMING or PLAYING while
                        // playing, or PAUSED while paused. A stopped track keeps its mark.
                        if (matchingPlaylist && istate) {
                            if (playerService.isPlaying()) {
                                if (playerService.isStreaming()) {
                                    activity.audioCacheService.setStatus(hashKey, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(hashKey, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (playerService.isPaused()) {
                                activity.audioCacheService.setStatus(hashKey, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run and no playback state is
                    // touched.
                    int count = currentPlaylist.size();

                    for (int index = 0; index < count; ++index) {
                        if (isCancelled())
                            break;

                        AudioItem item = currentPlaylist.getItem(index);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                String filename = cacheItem.fileName;
                                if (allowOffline)
                                    fileExists = activity.audioCacheService != null && filename != null && filename.length() > 0 && new File(activity.audioCacheService.getCacheDirectory(), filename).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setCompleted(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                String filename = cacheItem.fileName;
                                if (allowOffline)
                                    fileExists = activity.audioCacheService != null && filename != null && filename.length() > 0 && new File(activity.audioCacheService.getCacheDirectory(), filename).exists();
                                if (fileExists)
                                    activity.audioCacheService.setCompleted(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                updated = true;
                            }
                        }
                    }
                }
            }

            // The result is true if any entry was changed.
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean updated = (Boolean) result;
            // The rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
