/*
 * Shows a list of audio tracks with a bar of playback controls and a seek bar, driving a bound
 * AudioService for playback and a bound AudioCacheService for downloaded copies of tracks. On
 * create the playlist is either built at once from resource arrays or requested from
 * Audio622115_PlaylistManager, whose reply arrives as a local broadcast and replaces the shared
 * playlist field. onStart binds both services and registers four local receivers, and onStop
 * undoes each of these; the controls are refreshed from service callbacks, broadcasts and a
 * one-second position poll. Repeat and shuffle modes are stored in shared preferences and pushed
 * to both the local and the service playlist. Setting a track as ringtone, notification or alarm
 * passes through settings-write and storage permission steps, with the pending type and track
 * index kept across them, while track info is fetched by background tasks behind a progress
 * dialog.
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

public class Audio622115 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it with the
     * fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean defaultEnabled = true;
    /**
     * Passed to StationNames.getName to build the fallback share text used when no track text can
     * be built.
     */
    int defaultNameRes = -1;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop;
     * isPlayingPlaylist and the control handlers depend on audioService, not on this flag.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop still unbinds a bind that has not connected yet.
     */
    private boolean bindRequested = false;
    /**
     * Holds bindService's own return value, so a failed bind leaves it false and the next onStart
     * tries again.
     */
    private boolean cacheBound;
    /**
     * Together with the three flags below, decides which context-menu entries are added and which
     * selected actions run; all start true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean playlistExpandable;
    /**
     * Action type (1 ringtone, 2 notification sound, 3 alarm) waiting on a permission step, or -1
     * for none; the same number is used as the storage permission request code.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index of the track waiting for that permission step, or -1; both pending fields are
     * cleared whenever a step is refused, cancelled or finished.
     */
    private int pendingTrackIndex = -1;
    /**
     * True only on a fresh launch that did not come from a notification; the first place that has
     * both playlist and service starts track 0 if the service is idle, then clears it.
     */
    private boolean autoStartPending;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * A saved preference wins; loadRepeatMode returns null only when no preferences object is
     * available, and only then the local playlist, the service and finally OFF are tried, in that
     * order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Same lookup order as getRepeatMode: saved preference, then the local playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Obtained in onCreate and used for every receiver registration, so onStart and onStop rely on
     * onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one sync task is kept; startCacheSync cancels the previous one before starting
     * another, and onStop cancels and drops it.
     */
    private Audio622115.CacheSyncTask cacheSyncTask;

    /**
     * Also used to save and restore the first fully visible row across pauses.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown and handed to the service; it is replaced wholesale when the playlist manager
     * reports a loaded or expanded list.
     */
    private Playlist playlist;
    private PlaylistLoadTask playlistLoader;

    /**
     * Looked up once in onCreate; several handlers call getAdapter on it without a null check, so
     * they assume onCreate succeeded.
     */
    protected RecyclerView recyclerView;
    /**
     * One toast is reused so that quick repeated mode changes replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * These views are looked up lazily; seekBar and trackTitleText are set to null in onStop so
     * they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Flipped on every BlinkTimer tick; the value decides whether the tick shows or hides the
     * current time.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so posted runnables run on the main thread
     * where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * State of the track-info dialog (id 2); these fields are written to the saved instance state
     * and read back in onCreate so the dialog reappears with the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is shown; a non-null
     * value after recreation means a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Stream URL whose last fetch produced no info; a second request for that same URL shows the
     * empty result at once instead of fetching again. Volatile because it is set from a posted
     * runnable and read when the dialog is prepared.
     */
    volatile String lastBadUrl;
    private View trackInfoView;

    /**
     * Whether the options menu keeps the refresh item; true when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation is requested before the menu item exists; onCreateOptionsMenu
     * replays the animation and the flag is saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; several handlers
     * compare it with the no_track string before overwriting it.
     */
    private String statusText;
    private MenuItem refreshMenuItem;
    private int toolbarColor;
    /**
     * Main and dimmed control colours; applyToolbarTheme replaces them, and these initial values
     * stay only when no swatch colour has arrived and the toolbar theme attribute resolves to 0.
     */
    private int themeColor = -536870913;
    private int themeAltColor = -536870913;
    /**
     * Colours the playback controls. A colourFromLogo of -1 means no swatch colour, so the control
     * colour of the toolbar theme is used; otherwise the given colour is. The dimmed colour
     * derived from it tints only the shuffle and repeat indicators, so an inactive mode looks
     * faded next to the other controls.
     */
    private void applyToolbarTheme(int colorFromLogo) {
        if (colorFromLogo == -1) {
            int resId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, resId));
            }
        } else {
            themeColor = colorFromLogo;
        }
        // Starts equal to the main colour so the indicators still get a tint when the theme
        // attribute is missing.
        themeAltColor = themeColor;
        int resId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            themeAltColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, resId), themeColor);
        }
        ImageView playImg = (ImageView) findViewById(R.id.play);
        if (playImg != null) {
            playImg.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImg = (ImageView) findViewById(R.id.pause);
        if (pauseImg != null) {
            pauseImg.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTxt = (TextView) findViewById(R.id.track_title);
        if (trackTitleTxt != null) {
            trackTitleTxt.setTextColor(themeColor);
        }
        TextView currentTimeTxt = (TextView) findViewById(R.id.time_current);
        if (currentTimeTxt != null) {
            currentTimeTxt.setTextColor(themeColor);
        }
        ImageView prevImg = (ImageView) findViewById(R.id.prev);
        if (prevImg != null) {
            prevImg.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImg = (ImageView) findViewById(R.id.next);
        if (nextImg != null) {
            nextImg.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImg = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImg != null) {
            shuffleImg.setColorFilter(themeAltColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImg = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImg != null) {
            repeatImg.setColorFilter(themeAltColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTxt = (TextView) findViewById(R.id.time_total);
        if (totalTimeTxt != null) {
            totalTimeTxt.setTextColor(themeColor);
        }
    }

    /**
     * Each tick toggles the current-time text, so while paused it alternates: with blinkVisible
     * false the text is hidden and the flag becomes true, the next tick shows it and sets the flag
     * false. Started on pause, stopped by stopBlinking.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Receives the playback service once bound; it aligns the local and service playlists,
     * performs any pending auto-play and refreshes the controls and mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder hands the service through a reference; later steps check audioService
            // before each use.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Refreshed first so the seek bar, times and buttons show the service's state before
            // any auto-play starts.
            updatePlaybackUi();
            // A paused service playing this list resumes the blinking time, as it was before the
            // activity went away.
            if ((audioService != null) && isPlayingPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // When the service already holds a list with the same id, that list and its current
            // index and order are adopted; when it holds no or an empty list, ours is handed to
            // it. A non-empty list with another id is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play may only take over a stopped service, or one paused on another list;
                // this is computed after the service may have just received our list.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                // A requested index from the launching intent takes precedence over the plain
                // auto-start; both requests are consumed whether or not playback actually starts.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoStartPending = false;
                }
            }
            // Refreshed after connecting because the mode lookups fall back to the service when
            // preferences are unavailable.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service; it loads the cache records, gives them to the rows and
     * reconciles them with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Called in this fixed order: selectFile first, then loadAndMerge with this activity's
            // own file name.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio622115_cache.dat");
            // The rows show the tracks' cache state.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            // The sync needs audioCacheService, so it is started here as soon as the service is
            // known.
            startCacheSync();
        }
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Without the service, the context-menu cache actions fall back to sending intents to
            // AudioCacheService and the sync task skips its work.
            audioCacheService = null;
            playlistLoader = null;
        }
    };
    private boolean shareMenuEnabled = true;

    /**
     * Maps a ringtone type to its display name; only 1, 2 and 4 are valid, matching the types
     * passed to SetRingtoneService, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Builds the share text for one item. With title "Song", artist "A", no album and year "1999"
     * the core is "Song (A, 1999)"; a remote item adds a space and its URI. With no title the URI
     * alone is used, and a null item or empty result gives an empty string instead of a
     * listening_to sentence.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parentheses are added only when at least one of artist, album and year is
                // non-empty, and commas go only between parts that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                    }
                    if (hasAlbum) {
                        if (hasArtist) {
                            trackTitle += ", ";
                        }
                        trackTitle += album;
                    }
                    if (hasYear) {
                        if (hasArtist || hasAlbum) {
                            trackTitle += ", ";
                        }
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {

                trackTitle = item.uri;
                if ((trackTitle != null) && (trackTitle.length() > 0)) {
                    trackTitle = item.uri;
                } else {
                    trackTitle = "";
                }
            }
        }
        // Empty input stays empty so callers can detect it and use their own fallback text.
        String text = trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";

        return text;
    }

    /**
     * Second permission step for setting a sound: storage writing. The type and index are stored
     * first so the permission result can finish the job later. With permission already granted the
     * job runs at once; otherwise a rationale dialog or the system request follows, using the type
     * itself as request code.
     */
    private void setAsTypeWithPermission(int type, int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType still holds type here, so the request
                                        // code is the same 1, 2 or 3 that
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Audio622115.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Context-menu type 3 (alarm) becomes ringtone type 4 here; 1 and 2 pass through
            // unchanged.
            switch (type) {
                case 1:
                    setAsRingtoneType(index, 1);
                    break;
                case 2:
                    setAsRingtoneType(index, 2);
                    break;
                case 3:
                    setAsRingtoneType(index, 4);
                    break;
            }
            // Cleared after a direct run so a later permission result cannot repeat the job.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAgeMillis is passed on as the MAX_AGE_MILLISECS
     * extra, for example 86400000, which is 24 × 60 × 60 × 1000, one day.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622115.PlaylistManager.action.LOAD", null,
                this, Audio622115_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622115_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the service's playback state. doInBackground returns true when any record was changed,
     * and onPostExecute then redraws the rows. It reads the owner's fields directly from the
     * worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio622115 owner;

        @Override
        protected final Object doInBackground(Object[] paramObjects) {
            boolean result = false;
            // The playlist reference is read once, so a list replaced during the run does not
            // change the items being checked.
            Playlist currentPlaylist = owner.playlist;
            if ((currentPlaylist != null) && (owner.audioCacheService != null)) {
                // Both settings are read once per run and apply to every item of the pass.
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isAutoQueueEnabled = CacheSettings.isDownloaderEnabled();
                AudioItem currentItem;
                AudioService playerService = owner.audioService;
                if (playerService != null) {
                    // When the service plays another list, currentItem is the empty item, so no
                    // row counts as the playing track.
                    boolean isMatchingPlaylist = currentPlaylist.hasSameId(playerService.getPlaylist());
                    if (isMatchingPlaylist) {
                        currentItem = playerService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int playlistLength = currentPlaylist.size();
                    // Cancellation is checked before each item, so a cancelled pass stops part way
                    // through.
                    for (int i = 0; (i < playlistLength) && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isMatchingItem = item.isSameTrack(currentItem);
                            // If we have no cache item, do nothing.
                            if (owner.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                // A record marked downloaded whose file is gone, or whose file is
                                // not checked because caching is disabled, is marked incomplete;
                                // with caching disabled every downloaded record is changed this
                                // way.
                                if (cacheItem.downloaded) {
                                    boolean hasFile;
                                    if (isCacheEnabled && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        hasFile = (new File(owner.audioCacheService.getCacheDirectory(), cacheItem.fileName)).exists();
                                    } else {
                                        hasFile = false;
                                    }
                                    if (!hasFile) {
                                        owner.audioCacheService.setCompleted(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile;
                                    if (isCacheEnabled && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        hasFile = (new File(owner.audioCacheService.getCacheDirectory(), cacheItem.fileName)).exists();
                                    } else {
                                        hasFile = false;
                                    }
                                    if (hasFile) {
                                        owner.audioCacheService.setCompleted(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // With automatic downloading enabled, queued records are handed to
                                // the downloader, but only for cacheable items that are not live
                                // streams.
                                if (isAutoQueueEnabled && (cacheItemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING)
                                        || (cacheItemState == CacheItem.CacheState.STREAMING)) {
                                    if (!isMatchingPlaylist || !isMatchingItem) {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The service's current track of this list gets STREAMING or PLAYING
                            // while playing and PAUSED while paused; a stopped service changes
                            // nothing here.
                            if (isMatchingPlaylist && isMatchingItem) {
                                if (playerService.isPlaying()) {
                                    CacheItem.CacheState state;
                                    if (playerService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    owner.audioCacheService.setStatus(url, state);
                                    result = true;
                                } else if (playerService.isPaused()) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an AudioService only the downloaded state of cached items is checked.
                    int playlistLength = currentPlaylist.size();
                    for (int i = 0; (i < playlistLength) && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // If we have no cache item, do nothing.
                            if (owner.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean hasFile;
                                    if (isCacheEnabled && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        hasFile = (new File(owner.audioCacheService.getCacheDirectory(), cacheItem.fileName)).exists();
                                    } else {
                                        hasFile = false;
                                    }
                                    if (!hasFile) {
                                        owner.audioCacheService.setCompleted(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile;
                                    if (isCacheEnabled && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        hasFile = (new File(owner.audioCacheService.getCacheDirectory(), cacheItem.fileName)).exists();
                                    } else {
                                        hasFile = false;
                                    }
                                    if (hasFile) {
                                        owner.audioCacheService.setCompleted(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            if (!isCancelled() && result && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Finishes a track-info fetch: clears the task state, then on the main thread closes the
     * progress dialog and opens the info dialog (id 2) filled from the result. It is called by the
     * task listeners and directly with the empty result when no fetch is made.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Any result other than the shared empty instance is real info: a file's
                    // artist, album and year, or a live stream's data. The comparison is by
                    // reference; sections left empty stay hidden in this dialog.
                    boolean hasInfo = (trackInfo != null) && (trackInfo != StreamMetadata.empty());
                    trackInfoArtist = hasInfo ? trackInfo.artist : "";
                    trackInfoAlbum = hasInfo ? trackInfo.album : "";
                    trackInfoYear = hasInfo ? trackInfo.year : "";
                    if (hasInfo && item.trackType.isLiveStream()) {
                        String newline = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int statusResId;
                        // A non-zero status selects the online text, zero the offline one.
                        if (trackInfo.status != 0) {
                            statusResId = R.string.metadata_status_online;
                        } else {
                            statusResId = R.string.metadata_status_offline;
                        }
                        // Builds five lines separated by the system line separator: status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast = getString(statusResId) + newline
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // The item's description always fills its section, and the scroll position is
                    // reset so a new dialog opens at the top.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream with no info is remembered, so a second request for that same
                    // URL skips the fetch in onPrepareDialog.
                    if (!hasInfo && item.trackType.isLiveStream()) {
                        lastBadUrl = item.uri;
                    }
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from the remembered one; a null URL gives false, so
     * such a stream is never fetched.
     */
    private boolean isNewBadHtml(String url) {
        return ((url != null) && !url.equals(lastBadUrl));
    }

    /**
     * Moves the seek bar and time once per second. It reposts itself only while the service is
     * playing, so the chain ends on pause or stop and is restarted by updatePlaybackUi.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 shows "0:00" instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the playback controls from the service. When the service plays this list the seek
     * bar is enabled and, once prepared, set to the duration and position; otherwise every control
     * is reset to the no_track state and blinking is stopped. The seek bar is looked up anew
     * because onStop clears it.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when its view has not been looked up yet or the
                    // status is empty or no_track, so an error message shown earlier is kept;
                    // playTrack and onStop clear the view to force a refresh.
                    if (trackTitleText == null
                            || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int durationMillis = audioService.getDuration();
                    String durationText;
                    if (durationMillis != -1) {
                        durationText = TimeFormatter.format(durationMillis);
                    } else {
                        durationText = "0:00";
                    }
                    setTotalTimeText(durationText);
                    if (audioService.isPlaying()) {
                        // Starts the one-second position poll while playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Set again on every refresh; a user drag seeks the service only while it plays
                // this list, but the shown time follows the drag whenever the service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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
                boolean isPlaying;
                if (audioService.isPlaying()) {
                    isPlaying = true;
                } else {
                    isPlaying = false;
                }
                updatePlayPauseButtons(isPlaying);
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

    /**
     * Finishes the storage permission step: request codes 1 to 3 are the types from
     * setAsTypeWithPermission, mapped to ringtone types 1, 2 and 4 when granted. Other codes go to
     * the superclass. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Ringtone
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneType(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                // NOTIFICATION SOUND
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneType(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                // ALARM SOUND
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneType(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION:
                if (canWriteSettings()) {
                    if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                        setAsTypeWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * outside taps reach the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * First permission step, used when system settings may not be written: after confirmation the
     * system write-settings screen for this package opens, and its result returns to
     * onActivityResult under SET_RINGTONE_PERMISSION.
     */
    private void requestWriteSettingsThenSet(final int type, final int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.mivorio.dev731714.app796868");
                                intent.setData(uri);
                                Audio622115.this.startActivityForResult(intent, SET_RINGTONE_PERMISSION);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Performs the set-sound job with type 1, 2 or 4. It needs mounted external storage, a
     * playlist and a valid index; live streams are refused, and so is a ringtone on a device
     * without telephony. Each refusal shows a toast; otherwise SetRingtoneService receives the
     * item, the playlist folder and the type.
     */
    private void setAsRingtoneType(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(type);
                        String infoMessage = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast toast = Toast.makeText(this, infoMessage, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        boolean isAllowed = true;
                        String infoMessage = null;
                        // Only the ringtone type is blocked without telephony; notification and
                        // alarm sounds are still allowed.
                        if (!hasTelephony() && (type == 1)) {
                            isAllowed = false;
                            infoMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                        }
                        if (!isAllowed) {
                            Toast toast = Toast.makeText(this, infoMessage, Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(type);
            String infoMessage = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast toast = Toast.makeText(this, infoMessage, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622115_activity_title);
    }

    /**
     * The time is forced visible after stopping, since the timer may have stopped during a hidden
     * phase; nothing happens while the time view is unknown.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeText != null)) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view is looked up on first use; when the layout lacks it the text is silently dropped.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view is missing, because other handlers decide from it
     * whether to overwrite the title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing and the service plays
     * this list, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showingPause;
        if (isPlaying && isPlayingPlaylist()) {
            showingPause = true;
        } else {
            showingPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the single reused toast gets the new text.
     */
    private void setToastText(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean canWriteSettings() {
        // From API 23 the app needs the user's grant to write system settings, which
        // Settings.System.canWrite reports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // It is always allowed below 23
            return true;
        }
    }

    /**
     * Only a manager that reports PHONE_TYPE_NONE means no telephony; a missing manager counts as
     * telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the track at index. The local current index is set first, then the item is taken from
     * the adapter; without an item or a service nothing further happens. The service gets our
     * playlist and a play action with the index, and an unbound service is bound with the same
     * intent so its connection refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi replace the title
            // with the service's now-playing text.
            trackTitleText = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the cache service's status-change, downloaded, deleted and
         * loaded broadcasts.
         */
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

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Follows the service's local broadcasts, but only while it plays this list; broadcasts about
     * other lists are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // The state name is converted with valueOf, so a missing or unknown name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and a zeroed position, before any
                    // sound plays.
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
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop sets it to null.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A title other than no_track is blanked so the finished track's text does
                        // not stay after stopping.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the rows so the current track's row shows the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and the title shows
                // something other than no_track, the new text is replaced by an empty title; for
                // example a stopped service announcing "Song" after an error message blanks the
                // title instead.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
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
     * Handles the playlist manager's replies. A loaded or expanded list replaces ours, keeps the
     * current modes, is aligned with the service and shown; a loaded list is also saved again. A
     * list that could not be loaded is expanded instead, and expansion results or errors stop the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622115.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: the service should follow the new list
                // when it has no list or holds one with the old list's id.
                boolean isPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameId(playlist));
                // The modes are read before replacement so the new list keeps the user's current
                // choices instead of those stored with it.
                Playlist.RepeatMode prevRepeat = getRepeatMode();
                Playlist.ShuffleMode prevShuffle = getShuffleMode();
                Playlist serializedPlaylist = Audio622115_PlaylistManager.getCurrentPlaylist();
                if (serializedPlaylist != null) {
                    playlist = serializedPlaylist;
                    playlist.repeatMode = prevRepeat;
                    playlist.shuffleMode = prevShuffle;
                    // Copies the service's current track into the new list before it is shown.
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }

                }
            } else if ("com.mivorio.dev731714.app796868.Audio622115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio622115.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode prevRepeat = getRepeatMode();
                Playlist.ShuffleMode prevShuffle = getShuffleMode();
                Playlist serializedPlaylist = Audio622115_PlaylistManager.getCurrentPlaylist();
                if (serializedPlaylist != null) {
                    playlist = serializedPlaylist;
                    playlist.repeatMode = prevRepeat;
                    playlist.shuffleMode = prevShuffle;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                }
                // Stopped even when the manager returned no list.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev731714.app796868.Audio622115.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev731714.app796868.Audio622115.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as default; a stored string that is not a constant name makes
     * valueOf throw. Returns null only when no preferences object is available.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultStr = Playlist.RepeatMode.OFF.name();
            String repeatStr = prefs.getString("REPEAT_MODE", defaultStr);
            repeatMode = Playlist.RepeatMode.valueOf(repeatStr);
        }
        return repeatMode;
    }

    /**
     * Stored under the same key as the SHUFFLE_MODE constant, with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultStr = Playlist.ShuffleMode.SEQUENTIAL.name();
            String shuffleStr = prefs.getString("PLAYLIST_MODE", defaultStr);
            playlistMode = Playlist.ShuffleMode.valueOf(shuffleStr);
        }
        return playlistMode;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Uses the activity's own private preferences, not the named file from getPrefs; a missing
     * value scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Context-menu group ids; onContextItemSelected switches on the group id and reads the track
     * index from the item id.
     */
    private static final int PLAYLIST_CONTEXT_MENU_TRACK_INFO = 6;
    private static final int PLAYLIST_CONTEXT_MENU_PLAY = 14;
    private static final int PLAYLIST_CONTEXT_MENU_SHARE = 4;
    private static final int PLAYLIST_CONTEXT_MENU_RINGTONE = 1;
    private static final int PLAYLIST_CONTEXT_MENU_NOTIFICATION = 2;
    private static final int PLAYLIST_CONTEXT_MENU_ALARM = 3;
    private static final int PLAYLIST_CONTEXT_MENU_CACHE = 11;
    private static final int PLAYLIST_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int PLAYLIST_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int PLAYLIST_CONTEXT_MENU_PAUSE = 16;
    private static final int PLAYLIST_CONTEXT_MENU_STOP = 17;
    private static final int PLAYLIST_CONTEXT_MENU_REWIND = 18;
    private static final int PLAYLIST_CONTEXT_MENU_DELETE_CACHE = 19;

    /**
     * Both modes are kept in this named preferences file, separate from the per-activity
     * preferences that hold the scroll position.
     */
    private SharedPreferences getPrefs() {
        String prefsName = "com.mivorio.dev731714.app796868.AudioActivity";
        return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int SET_RINGTONE_PERMISSION = 50;

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;

                String action = "com.mivorio.dev731714.app796868.audio.action.START";
                Class serviceClass = AudioService.class;
                Intent intent = new Intent(action, null, this, serviceClass);
                // Bound with player type 0, the same value this activity sets on the service
                // everywhere else.
                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound with its START action.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver field doubles as a registration flag; onStop unregisters it and sets it
        // back to null.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622115.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622115.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622115.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio622115_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested is included so a bind that has not connected yet is still released.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cleared so the next start looks the views up again and updatePlaybackUi refreshes the
        // title.
        trackTitleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none; consumed by refreshList or
     * onServiceConnected, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio622115_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id written in the inflated layout instead of assigning a new one.
            musicControlsStub.setInflatedId(View.NO_ID);
            View controls = musicControlsStub.inflate();
            if (controls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The activity itself handles clicks of all six controls in onClick.
        View.OnClickListener clickListener = this;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(clickListener);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(clickListener);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(clickListener);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(clickListener);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(clickListener);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(clickListener);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean isGettingTrackInfo = false;
        // Restores the track-info dialog, status and menu state; a restored pendingItem marks a
        // fetch that was running before recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isGettingTrackInfo = true;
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
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A recreated activity or a launch from a notification must not start playback on its own.
        if ((savedInstanceState != null) || fromNotification) {
            autoStartPending = false;
        } else {
            autoStartPending = true;
        }
        // When the manager is not already loading, an expandable playlist is loaded
        // asynchronously, while any other playlist is built at once from the resource arrays and
        // shown.
        if (!Audio622115_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio622115_track_types, R.array.Audio622115_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis;
                // A maximum age of 0 is requested when track info is shown or being fetched,
                // otherwise one day (86400000 ms).
                if (showingTrackInfo || isGettingTrackInfo) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = 86400000L;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                String playlistKey = "Audio622115/playlist_106";
                Context context = this;

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
                expander.templateName = playlistKey;
                int filesRes = R.array.Audio622115_track_files;
                int titlesRes = R.array.Audio622115_track_titles;
                int descriptionsRes = R.array.Audio622115_track_descriptions;
                int typesRes = R.array.Audio622115_track_types;
                Playlist.PlaylistExpander someExpander = expander.fromResources(this, filesRes, titlesRes, descriptionsRes, typesRes);
                someExpander.source = Playlist.Source.AUTOMATIC;
                someExpander.shuffleMode = getShuffleMode();
                someExpander.repeatMode = getRepeatMode();
                someExpander.activityClassName = getClass().getName();
                playlist = someExpander.build();
                refreshList();
            }
        } else {
            // A load is already running, so none is started; expandability is computed only on a
            // fresh start since saved state already holds it, and the animation resumes while
            // expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio622115_track_types, R.array.Audio622115_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio622115_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout parent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, parent);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Theme colours are applied until onToolbarSwatchReady delivers real ones.
        applyToolbarTheme(-1);
    }

    /**
     * Aligns a new list with the service and hands it over. A service list with another id stops
     * here and is left in place. With the same id the service's current track is located in the
     * new list, first by item and then by URI, for example item X at index 3 in the service list
     * found at index 5 in the new one.
     */
    private void syncPlaylist(Playlist playlistToSync) {
        if ((audioService != null) && (playlistToSync != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before comparing, as the playlist code requires here.
                Playlist.verify();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.hasSameId(playlistToSync)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only when it still points at the service's
                    // current item; otherwise the item itself is searched.
                    if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = playlistToSync.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = playlistToSync.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (playlistToSync.isValidIndex(currentIndex)) {
                        playlistToSync.setCurrentIndex(currentIndex);
                    }
                }
                // The new list carries the service's playback state, which saveScrollPosition
                // later stores.
                playlistToSync.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlistToSync);
            audioService.playerType = 0;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio622115_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Hands the manager an empty template list with the current modes and asks it to fill it from
     * the resource arrays and save the result; the reply arrives as PLAYLIST_EXPANDED and the
     * refresh animation runs until then.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622115.PlaylistManager.action.EXPAND", null,
                context, Audio622115_PlaylistManager.class);
        String playlistKey = "Audio622115/playlist_106";

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = playlistKey;
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio622115_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622115_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622115_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622115_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622115_track_types);
        String filename = "Audio622115_playlist.json";
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The list is passed through the manager's static holder before the SAVE intent, so the
     * manager saves the list current at this call.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622115.PlaylistManager.action.SAVE", null,
                this, Audio622115_PlaylistManager.class);
        String filename = "Audio622115_playlist.json";
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        Audio622115_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the current playlist: creates the adapter on first use or gives it the new list,
     * attaches the cache service, starts a cache sync, restores the scroll position, then performs
     * any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio622115);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        startCacheSync();
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            // Auto-play only takes over a service that is stopped, or paused on another
            // list. A paused track of this list stays paused. The requested index is consumed
            // either way.
            if (autoPlayTrack >= 0) {
                boolean matchesServicePlaylst = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !matchesServicePlaylst)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                boolean matchesServicePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !matchesServicePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With neither request pending there is nothing to consume, so autoStartPending
                // stays as it is.
                return;
            }
            autoStartPending = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the list's player state
     * and current index; commit writes synchronously.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        String playerStateName = playlist.playerState.name();
                        editor.putString("playerState", playerStateName);
                        int index = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", index);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * True only with a service, a local list and the same id on both, meaning the service is
     * playing this screen's list.
     */
    private boolean isPlayingPlaylist() {
        boolean is = ((audioService != null)
                && (playlist != null)
                && playlist.hasSameId(audioService.getPlaylist()));

        return is;
    }

    /**
     * SEQUENTIAL shows the plain icon dimmed; SHUFFLE keeps the drawable and tints it with the
     * main colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = themeAltColor;
                    break;
                case SHUFFLE:
                    color = themeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(themeAltColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain icon dimmed; ONE_TRACK switches to the repeat-one icon and ALL_TRACKS
     * back to the plain one, both tinted with the main colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = themeAltColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    color = themeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(themeAltColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode everywhere it is read: service, local list, indicator and preferences,
     * then shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            setToastText(message);
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, shuffling each at once
     * when SHUFFLE is chosen, then updates the indicator, the preferences and the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled unless it shares the order of ours.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null) || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            setToastText(message);
        }
    }

    /**
     * Collapses the refresh item's action view when the menu exists and clears the replay flag.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * With the menu item present the animation starts at once and the replay flag is cleared;
     * without it the flag asks onCreateOptionsMenu to start it later.
     */
    private void startRefreshAnimation() {
        boolean start = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        }
        progressRunning = start;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    String stopAction = audioService.getStopAction();
                    Intent intent = new Intent(stopAction, null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Prefers the service's now-playing text while it is prepared, adding the URI of a
            // remote item; otherwise the local list's current item; otherwise the station-name
            // fallback.
            case R.id.share: {
                String message = "";
                String trackTitle;
                if ((audioService != null) && audioService.isPrepared()) {
                    trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && item.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        String url = item.uri;
                        message += url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, defaultNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            }
            // The scroll position is saved before the list is rebuilt by the expansion.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                d = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                d = progressDialog;
                break;
            }
            default: {
                d = super.onCreateDialog(id);
                break;
            }
        }
        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleText;
        View viewLine;
        TextView textView;
        switch (id) {
            case 2: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title;
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    // Artist section...
                    View textViewHeading = trackInfoView.findViewById(R.id.artist_heading);
                    viewLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (textViewHeading != null) {
                            textViewHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textViewHeading != null) {
                            textViewHeading.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album section...
                    textViewHeading = trackInfoView.findViewById(R.id.album_heading);
                    viewLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (textViewHeading != null) {
                            textViewHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textViewHeading != null) {
                            textViewHeading.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year section...
                    textViewHeading = trackInfoView.findViewById(R.id.year_heading);
                    viewLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (textViewHeading != null) {
                            textViewHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textViewHeading != null) {
                            textViewHeading.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast section...
                    textViewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (textViewHeading != null) {
                            textViewHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textViewHeading != null) {
                            textViewHeading.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description section...
                    textViewHeading = trackInfoView.findViewById(R.id.description_heading);
                    viewLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (textViewHeading != null) {
                            textViewHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, restoring the offset
                                // saved across recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (textViewHeading != null) {
                            textViewHeading.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A URL whose last fetch gave no info gets the empty result at once; a new
                        // URL starts a stream-info fetch.
                        if (isNewBadHtml(item.uri)) {
                            TrackInfoListener listener = new TrackInfoListener() {
                                @Override
                                public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            currentTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        TrackInfoListener infoListener
                                = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                            currentTask = assetTask;
                            try {
                                String path = item.uri;
                                // A non-empty folder prefixes the asset path: folder "music" and
                                // URI "a.mp3" open "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException ioex) {
                                ioex.printStackTrace();
                                currentTask = null;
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
                            StreamInfoTask task = new StreamInfoTask(infoListener);
                            currentTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed again on the main
                    // thread.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(PLAYLIST_CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            boolean hasTelephony = hasTelephony();
            if (ringtoneAllowed && hasTelephony) {
                menu.add(PLAYLIST_CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(PLAYLIST_CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(PLAYLIST_CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(PLAYLIST_CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId != PLAYLIST_CONTEXT_MENU_TRACK_INFO) {
                Intent intent = null;
                switch (groupId) {
                    case PLAYLIST_CONTEXT_MENU_RINGTONE: {
                        if (ringtoneAllowed) {
                            // With settings writable the job goes directly to the storage
                            // permission step; otherwise the write-settings screen is requested
                            // first and onActivityResult resumes from there.
                            if (canWriteSettings()) {
                                setAsTypeWithPermission(1, index);
                            } else {
                                requestWriteSettingsThenSet(1, index);
                            }
                        }
                        break;
                    }
                    case PLAYLIST_CONTEXT_MENU_NOTIFICATION: {
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setAsTypeWithPermission(2, index);
                            } else {
                                requestWriteSettingsThenSet(2, index);
                            }
                        }
                        break;
                    }
                    case PLAYLIST_CONTEXT_MENU_ALARM: {
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setAsTypeWithPermission(3, index);
                            } else {
                                requestWriteSettingsThenSet(3, index);
                            }
                        }
                        break;
                    }
                    case PLAYLIST_CONTEXT_MENU_SHARE: {
                        if (shareAllowed) {
                            String text = "";
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    text = buildNowPlayingText(audioItem);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, StationNames.getName(this, defaultNameRes));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    }
                    // Downloads a cacheable non-live track and plays it when done: the play intent
                    // carries the index, player type, playlist id, manager prefix, title and a
                    // pending load intent for the saved playlist. Separate request codes from
                    // RequestCodes.next keep the two pending intents distinct.
                    case PLAYLIST_CONTEXT_MENU_CACHE: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist pl = playlist;
                                String title = audioItem.title;

                                String action = "com.mivorio.dev731714.app796868.audio.action.PLAY";
                                Intent playIntent = new Intent(action, null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                                if (pl != null) {
                                    playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", pl.id);
                                }
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622115_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                                }
                                String filename = "Audio622115_playlist.json";
                                Intent loadIntent = Audio622115_PlaylistManager.createLoadIntent(this, filename);
                                final PendingIntent loadPI
                                        = PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0);
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", loadPI);
                                int flags = 0;
                                PendingIntent pi = PendingIntent.getService(this, requestCode,
                                        playIntent, flags);
                                if (pi != null) {
                                    boolean forNextItem = false;
                                    boolean download = true;
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, forNextItem, download, pi);
                                    } else {
                                        String downloadAction = "com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD";
                                        Context downloadContext = getApplicationContext();
                                        Intent downloadIntent = new Intent(downloadAction, null, downloadContext, AudioCacheService.class);
                                        String audioFile = audioItem.uri;
                                        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioFile);
                                        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", download);
                                        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", pi);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    // Queues a download without playback afterwards, through the bound cache
                    // service or, when unbound, a DOWNLOAD intent with autoplay false.
                    case PLAYLIST_CONTEXT_MENU_DOWNLOAD: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                boolean isDownloadingActually = false;
                                if (audioCacheService != null) {
                                    String url = audioItem.uri;
                                    audioCacheService.queueDownload(url);
                                } else {
                                    String action = "com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD";
                                    Context downloadContext = getApplicationContext();
                                    Intent downloadIntent = new Intent(action, null, downloadContext, AudioCacheService.class);
                                    String audioFile = audioItem.uri;
                                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioFile);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", isDownloadingActually);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    }
                    case PLAYLIST_CONTEXT_MENU_CANCEL_DOWNLOAD: {
                        // Only possible while the cache service is bound.
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String url = audioItem.uri;
                                audioCacheService.cancelDownload(url);
                            }
                        }
                        break;
                    }
                    // Group 15 starts playback exactly like the play group.
                    case PLAYLIST_CONTEXT_MENU_PLAY:
                    case 15: {
                        playTrack(index);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    case PLAYLIST_CONTEXT_MENU_PAUSE: {
                        // Pause and stop act only on the track that is current in the service's
                        // copy of this list.
                        if ((audioService != null) && (playlist != null)
                                && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            String action = audioService.getPauseAction();
                            startService(new Intent(action, null, this, audioService.getClass()));
                        }
                        break;
                    }
                    case PLAYLIST_CONTEXT_MENU_STOP: {
                        if ((audioService != null) && (playlist != null)
                                && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            String action = audioService.getStopAction();
                            startService(new Intent(action, null, this, audioService.getClass()));
                        }
                        break;
                    }
                    case PLAYLIST_CONTEXT_MENU_REWIND: {
                        // The current track is sought to the start and its stored position reset;
                        // any other track only has its stored position reset, which needs the
                        // cache service. Rows are redrawn when something was reset.
                        if ((audioService != null) && (playlist != null)) {
                            boolean rewound = false;
                            if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                                audioService.playerType = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                                }
                                rewound = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                                rewound = true;
                            }
                            if (rewound) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    case PLAYLIST_CONTEXT_MENU_DELETE_CACHE: {
                        // Deletes the cached copy through the bound service or, when unbound, a
                        // DELETE intent to AudioCacheService.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    String url = audioItem.uri;
                                    audioCacheService.deleteCachedFile(url);
                                } else {
                                    String action = "com.mivorio.dev731714.app796868.AudioCache.action.DELETE";
                                    Context downloadContext = getApplicationContext();
                                    Intent deleteIntent = new Intent(action, null, downloadContext, AudioCacheService.class);
                                    String url = audioItem.uri;
                                    deleteIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", url);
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
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            String action;
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        action = audioService.getPlayAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        int index = 0;
                        if (playlist != null) {
                            index = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    if (isPlayingPlaylist()) {
                        action = audioService.getPreviousAction();
                        Intent intentPrev = new Intent(action, null, this, audioService.getClass());
                        startService(intentPrev);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingPlaylist()) {
                        action = audioService.getNextAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        Playlist.AdvanceTrigger advanceReason = Playlist.AdvanceTrigger.MANUAL;
                        playlist.next(advanceReason);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Toggles between SEQUENTIAL and SHUFFLE, announcing the new mode in the toast.
                case R.id.indicator_shuffle: {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                        String message = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(newMode, message);
                    } else {
                        Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                        String message = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(newMode, message);
                    }
                    break;
                }
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new mode.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                            String message = getString(R.string.repeating_current_song);
                            setRepeatMode(newMode, message);
                            break;
                        }
                        case ONE_TRACK: {
                            Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                            String message = getString(R.string.repeating_all_songs);
                            setRepeatMode(newMode, message);
                            break;
                        }
                        case ALL_TRACKS: {
                            Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                            String message = getString(R.string.repeat_is_off);
                            setRepeatMode(newMode, message);
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout parent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, parent);
    }
}
