/*
 * Shows one fixed audio playlist and drives playback through a bound AudioService, while a bound
 * AudioCacheService tracks downloaded copies of the tracks. The playlist comes either straight
 * from resource arrays or from the Audio621980_PlaylistManager service, which loads, expands and
 * saves it and answers by local broadcast. The activity, the adapter and often the playback
 * service share the one Playlist held in the playlist field, so a mode change or index move made
 * here can be seen by the service. onStart binds both services and registers the four broadcast
 * receivers, and onStop undoes each of these steps. CacheSyncTask runs in the background after the
 * list or the cache changes, bringing each row's cache state in line with the files on disk and
 * the player state.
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

import java.io.File;
import java.io.IOException;

/**
 * Listens to its own control buttons and to the adapter's row clicks and context-menu requests;
 * all three kinds of callback act on the playlist field and the bound audioService.
 */
public class Audio621980 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Brings the cache state of the playlist items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        /**
         * Set by startCacheSync before execute; doInBackground reads this activity's playlist,
         * services and settings through it from the background thread.
         */
        Audio621980 audio;

        /**
         * Returns true when at least one cache record changed, which makes onPostExecute redraw
         * the list. With a bound player the pass also writes the play state of the current track;
         * without one it only checks downloaded files against the disk.
         */
        @Override
        protected Boolean doInBackground(Object... args) {
            boolean updated = false;

            // The playlist is read once into a local, so replacing the activity's list during the
            // pass does not switch lists halfway through the loop.
            Playlist currentPlaylist = audio.playlist;
            if ((currentPlaylist != null) && (audio.audioCacheService != null)) {
                // Both settings are read once per pass. With caching turned off, keepCache is
                // false, so every fileExists test below is false and every record marked
                // downloaded is reset.
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloaderEnabled();

                AudioService playerService = audio.audioService;
                if (playerService != null) {
                    // When the service plays a different list, currentItem is AudioItem.empty(),
                    // and the play-state step at the end of the loop is skipped because
                    // samePlaylist is false.
                    boolean samePlaylist = currentPlaylist.hasSameId(playerService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = playerService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = currentPlaylist.size();
                    // isCancelled is checked on each pass, so a cancel(true) from onStop or from a
                    // newer startCacheSync ends the loop early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            // Items without a cache record are left alone; only existing records
                            // are brought in line with the disk.
                            if (audio.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);

                                // A record marked downloaded whose file is gone, has no name, or
                                // sits in a disabled cache is marked not completed. Example:
                                // caching off gives keepCache false, fileExists false, then
                                // setCompleted(uri, false) and updated true.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = keepCache && (audio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(audio.audioCacheService.getCacheDirectory(), cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        audio.audioCacheService.setCompleted(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = keepCache && (audio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(audio.audioCacheService.getCacheDirectory(), cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        audio.audioCacheService.setCompleted(uri, true);
                                    } else {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued records are handed to the
                                // downloader again; items that are not cacheable or are live
                                // streams stay queued but are never sent.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        audio.audioCacheService.queueDownload(item.uri);
                                    }
                                } else {
                                    // A PLAYING or STREAMING state left on a row that the player
                                    // is not playing now is turned into STOPPED, so only the real
                                    // current track shows as active.
                                    if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                            (cacheState == CacheItem.CacheState.STREAMING)) {
                                        if (!samePlaylist || !isCurrentItem) {
                                            audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }

                            // The current track of this list takes its state from the player:
                            // playing and streaming gives STREAMING, playing from a file gives
                            // PLAYING, paused gives PAUSED. Any other player state leaves the
                            // record as it is through the continue.
                            if (samePlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (playerService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                audio.audioCacheService.setStatus(uri, newState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // No player bound: only the file checks run, and no play state is written.
                    int count = currentPlaylist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (audio.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean fileExists = keepCache && (audio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(audio.audioCacheService.getCacheDirectory(), cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        audio.audioCacheService.setCompleted(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = keepCache && (audio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(audio.audioCacheService.getCacheDirectory(), cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        audio.audioCacheService.setCompleted(uri, true);
                                    } else {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        /**
         * Runs on the UI thread; the list is redrawn only when the pass changed a record and the
         * task was not cancelled in the meantime.
         */
        @Override
        protected void onPostExecute(Boolean updated) {
            if (!isCancelled()) {
                if (updated && (audio.recyclerView != null)) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * A cancelled task drops its result and leaves the rows as they are.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Second cache file, merged into the main one each time the cache service connects.
     */
    private static final String STATIONS_CACHE_FILENAME = "Audio621980_cache.dat";
    /**
     * Main cache file, selected on the cache service before the merge.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Name of the saved playlist file, passed to the playlist manager for load, save, expand and
     * the download-then-play reload intent.
     */
    private static final String SAVED_PLAYLIST_FILENAME = "Audio621980_playlist.json";
    /**
     * Values 1 to 3 serve both as runtime permission request codes and as pendingRequestType;
     * setSoundWithPermission and onRequestPermissionsResult map each to a RingtoneManager sound
     * type.
     */
    private static final int SHOW_RINGTONE_READ_REQUEST = 1;
    private static final int SHOW_NOTIFICATION_READ_REQUEST = 2;
    private static final int SHOW_ALARM_READ_REQUEST = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int SHOW_WRITE_SETTINGS_REQUEST = 50;
    /**
     * Dialog ids for showDialog and onCreateDialog: the details dialog, then the progress dialog
     * shown while metadata is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;


    /**
     * Returns "audio_event" for each call.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int toolbarColor;
    private MenuItem refreshMenuItem;

    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * Index handed to StationNames.getName for the fallback share text when no track text can be
     * built.
     */
    int stationIndex = -1;

    /**
     * True when the refresh animation was asked for before the options menu held the refresh item;
     * onCreateOptionsMenu starts it then, and it survives recreation through the saved state.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item; set for lists that the playlist manager
     * expands.
     */
    private boolean needRefreshAction;

    /**
     * True when the track arrays describe a list the playlist manager can expand; it decides
     * whether onCreate loads through the manager and whether onStop and onRestart save or reload.
     */
    private boolean playlistIsExpandable;

    /**
     * The list on screen, shared with the adapter and CacheSyncTask; replaced when the service
     * already holds a list with the same id or when the manager broadcasts a loaded or expanded
     * list.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Sound type and track waiting on a permission or the write-settings screen; -1 means nothing
     * is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlaylistLoadTask playlistLoadTask;
    /**
     * Uri of a live stream whose metadata fetch came back empty; isNewHtml uses it so the next
     * request for that stream shows the title at once instead of fetching again.
     */
    volatile String lastBadHtml;

    /**
     * showingTrackInfo marks the details dialog as open, gettingTrackInfo holds the item whose
     * metadata is being fetched, and trackInfoTask is the running fetch, cancelled from the
     * progress dialog or onDestroy.
     */
    boolean showingTrackInfo;
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;

    private static boolean isFirstLaunch = true;
    /**
     * shouldAutoPlay starts track 0 on a fresh launch; autoPlayTrack holds the track index from
     * the launching intent, -1 for none. Both are consumed once the service is known.
     */
    private boolean shouldAutoPlay;
    private int autoPlayTrack = -1;
    /**
     * Read from the podcast preferences on each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Set while the activity is retained across a configuration change; cleared again in onPause.
     */
    private boolean isRetaining;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Toast toast = null;
    private AudioService audioService;
    /**
     * Both colors are replaced by applyThemeColors once the theme or toolbar swatch is known; the
     * indicators use active for on and inactive for off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * bindingRequested is set before bindService so a second onStart does not bind again before
     * onServiceConnected; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    private AudioCacheService audioCacheService;
    /**
     * The options below decide which context-menu entries and actions appear; each starts as true.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;

    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Toggled by the blink timer to flash the current time while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables from the metadata tasks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Contents of the details dialog: filled before showDialog(DIALOG_TRACK_INFO), read by
     * onPrepareDialog, and kept across recreation by onSaveInstanceState and onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * View inflated by onCreateDialog for the details dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;


    // Builds the "listening to" text for an item, with album, artist and year when known
    private String buildListeningText(AudioItem item) {
        // Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)"; a
        // remote item then gets a space and its uri appended.
        String song = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean useAlbum = (album != null) && (album.length() > 0);
                boolean useArtist = (artist != null) && (artist.length() > 0);
                boolean useYear = (year != null) && (year.length() > 0);

                // Parentheses appear only when at least one of album, artist or year is non-empty,
                // with the present ones joined by ", " in that order.
                if (useAlbum || useArtist || useYear) {
                    title += " (";

                    if (useAlbum) {
                        title += album;

                        if (useArtist) {
                            title += ", " + artist;
                        }

                        if (useYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (useArtist) {
                            title += artist;

                            if (useYear) {
                                title += ", " + year;
                            }

                        } else if (useYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                song = title;

                // Remote items also carry their uri in the text, so the shared text points to the
                // stream.
                if (item.isRemote()) {
                    song += (song.length() > 0) ? " " : "";
                    song += item.uri;
                }
            } else {
                // With no title the uri alone is used; with neither, the result stays empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    song = item.uri;
                }
            }
        }

        // A non-empty result is wrapped in the listening_to format string, an empty one is returned
        // as "".
        return song.length() > 0 ? getString(R.string.listening_to, song) : "";
    }

    /**
     * True only for MEDIA_MOUNTED, so storage mounted read-only counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }

        return result;
    }


    /**
     * The pending fields are stored first because the dialog buttons and
     * onRequestPermissionsResult read them later. Granted permission runs the action now;
     * otherwise a rationale dialog or a direct request follows, with type as the request code.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only OK goes on to the system request; Cancel and any other
                                // button clear the pending action, just as the cancel listener
                                // does.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio621980.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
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
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // An unknown type sets nothing, and the pending fields are still cleared below.
            switch (type) {
                case SHOW_RINGTONE_READ_REQUEST:
                    setSoundForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SHOW_NOTIFICATION_READ_REQUEST:
                    setSoundForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SHOW_ALARM_READ_REQUEST:
                    setSoundForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Asks the playlist manager service to load the saved file, passing maxAge with it. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second makes the receiver expand
     * the list instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621980.PlaylistManager.action.LOAD", null,
                this, Audio621980_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }


    /**
     * Called with fetched live-stream metadata, or with StreamMetadata.empty() for a known empty
     * stream. The task fields are cleared at once and the dialog work is posted to the handler so
     * it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed first so only the details dialog remains.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // Compared by reference with StreamMetadata.empty(). That value, like null,
                    // leaves only the item title.
                    if ((info != null) && (info != StreamMetadata.empty())) {
                        // The song title goes two line breaks below the item title; the listener
                        // lines below are each on their own line.
                        String separator = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += (separator + separator + info.getSongTitle());
                        }

                        // Online or offline comes from info.status being non-zero; then current
                        // and unique listeners, peak, maximum and bitrate follow.
                        shoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                separator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                separator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                separator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Live-stream metadata fills none of these, so they are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, because onPrepareDialog fills the view
                    // only while it is true.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream with no metadata is remembered, so isNewHtml returns false for
                    // it next time and no second fetch starts.
                    if (item.trackType.isLiveStream() && (info == null || info == StreamMetadata.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }


    /**
     * SHUFFLE keeps the current drawable and takes the active color; SEQUENTIAL and any other mode
     * reset the drawable and take the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int lightColor;

        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    lightColor = inactiveColor;
                    break;

                case SHUFFLE:
                    lightColor = activeColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    lightColor = inactiveColor;
                    break;
            }

            imageButton.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * The mode is set on the activity's list and on the service's list, and each is shuffled once
     * when turning shuffle on. The result is also shown on the indicator, stored in preferences
     * and, when a message is given, shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String messageText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;

                if (playlist != null) {
                    // When the service holds this very instance it was already shuffled above, so
                    // it is not shuffled a second time.
                    shouldShuffle = !servicePlaylist.isSameInstance(playlist);
                }

                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                // Stored as the enum name, because getSavedShuffleMode reads it back with valueOf.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following getCurrentShuffleMode already sees
                // the new mode.
                prefsEditor.commit();
            }
        }

        if ((messageText != null) && (messageText.length() > 0)) {
            showToast(messageText);
        }
    }


    /**
     * ONE_TRACK swaps in the repeat-one drawable; OFF takes the inactive color, while ONE_TRACK
     * and ALL_TRACKS take the active one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int lightColor;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int drawableId = R.drawable.ic_repeat_black_24dp;
            switch (mode) {
                case OFF:
                    lightColor = inactiveColor;
                    break;

                case ONE_TRACK:
                    drawableId = R.drawable.ic_repeat_one_black_24dp;
                    lightColor = activeColor;
                    break;

                case ALL_TRACKS:
                    lightColor = activeColor;
                    break;

                default:
                    lightColor = inactiveColor;
                    break;
            }

            imageView.setImageDrawable(getResources().getDrawable(drawableId));
            if (mode == Playlist.RepeatMode.ALL_TRACKS) {
                imageView.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
            }
            // The final filter uses SRC_IN, so the drawable shows in the chosen color alone.
            imageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * The service gets the mode first, then the local list, the indicator and the stored
     * preference. Menu callers pass null and show no toast, while the indicator button passes a
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                // Stored as the enum name for getSavedRepeatMode's valueOf.
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ((messageText != null) && (messageText.length() > 0)) {
            showToast(messageText);
        }
    }


    /**
     * One click listener handles both buttons and tells them apart by which; the cancel listener
     * covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }


    /**
     * Exactly one of the two buttons is visible. Pause shows only when shouldPlay is true and the
     * service holds this list; both button views are looked up once and then kept.
     */
    private void updatePlayPauseButtons(boolean shouldPlay) {
        boolean isPlaying = shouldPlay && isPlayingThisPlaylist();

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
     * Returns false for null and for a value equal to lastBadHtml, which onSaveInstanceState
     * keeps across recreation.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }


    /**
     * Each receiver is created and registered only when its field is null, so repeated onStart
     * calls do not register twice. onStop unregisters each one and nulls the field, which lets the
     * next onStart register again.
     */
    private void registerReceivers() {
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio621980.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621980.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621980.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Cache broadcasts: LOADED starts a new cache sync, and the other three redraw the rows.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
    }

    /**
     * One Toast is reused, so quick calls replace the text instead of queueing several toasts;
     * null or empty text shows nothing.
     */
    private void showToast(String text) {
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


    // -1 means: take the text color from the toolbar theme
    private void applyThemeColors(int themePrimaryColor) {
        // With no toolbar theme attribute, activeColor keeps its previous value, which starts as
        // 0xDFFFFFFF.
        if (themePrimaryColor == -1) {
            int attr = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                themePrimaryColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, attr));
                activeColor = themePrimaryColor;
            }
        } else {
            activeColor = themePrimaryColor;
        }

        // Inactive starts equal to active and is derived from the toolbar theme when one is set.
        inactiveColor = activeColor;

        int attr = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, attr), activeColor);
        }

        // Play, pause, previous, next, title and both times take the active color; shuffle and
        // repeat start inactive until their indicators are updated.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }


    /**
     * Checks run in order: storage mounted, a playlist, a valid index with an item, not a live
     * stream, and telephony for ringtones. Each failure shows a long toast; success starts
     * SetRingtoneService with the item, folder and type.
     */
    private void setSoundForTrack(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            Playlist p = playlist;

            if (p != null) {
                AudioItem item = null;

                if (p.isValidIndex(trackIndex)) {
                    item = p.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Setting a ringtone needs a phone; notification and alarm sounds do not.
                        if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", p.folder);
                            intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any value other than the three RingtoneManager types; the callers here pass only
     * those.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The view is looked up once and then kept; onStop does not clear it.
     */
    private void setTimeTotal(String timeTotal) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeTotal);
        }
    }


    /**
     * Moves the list to the track, then reads the item from the adapter. Only with an item and a
     * service does it hand over the list and start the play action for that index. An unbound
     * service is bound with the same intent; a bound one gets an immediate UI refresh.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi refill the title from the
            // service's now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }


    private void setTimeCurrent(String timeCurrent) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeCurrent);
        }
    }


    /**
     * statusText keeps the shown title; it is saved across recreation and compared with the
     * no_track string by the broadcast handlers.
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


    /**
     * Builds a playlist from the template and the current modes and passes it to the manager
     * through setLoadedPlaylist before startService, with the four resource arrays and the save
     * file as extras. The answer comes as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621980.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio621980_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio621980/playlist_20";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = getCurrentRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio621980_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621980_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621980_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621980_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621980_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Stopped on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
        startRefreshAnimation();
    }


    /**
     * Does nothing before onCreate has set recyclerView.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621980));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        // The cache service may still be null here; cacheServiceConnection sets it on the adapter
        // and syncs again once connected.
        startCacheSync();

        restoreListIndex();

        // Without a service both autoplay values stay set, and onServiceConnected uses them.
        if ((playlist != null) && (audioService != null)) {
            // An index from the launching intent wins over shouldAutoPlay. It plays only when the
            // service is stopped, or paused on another list, and is consumed either way. Example:
            // paused on this same list, nothing starts, so the paused position is kept.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no autoplay wanted, the method ends here; shouldAutoPlay is already false.
                if (!shouldAutoPlay) {
                    return;
                }

                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            shouldAutoPlay = false;
        }
    }


    /**
     * Shuffle and repeat live in this named file, apart from the
     * per-activity file that holds the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * getSavedRepeatMode returns null only when the preferences object is null, because getString
     * falls back to "OFF". So the stored value or OFF is returned, and the playlist and service
     * come into play only without preferences.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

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
     * As with repeat: the stored value or SEQUENTIAL is returned unless the preferences object is
     * null.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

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
     * valueOf throws IllegalArgumentException for a name outside the enum; setRepeatMode writes
     * only mode.name().
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }


    /**
     * Same pattern as getSavedRepeatMode, under the key "PLAYLIST_MODE".
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }


    /**
     * Reads the per-activity preferences; with nothing stored, 0 scrolls to the top.
     */
    private void restoreListIndex() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    /**
     * Stores the first fully visible row, with -1 for none (an empty list, for example) stored as
     * 0. With a playlist present it also stores the player state and current track.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePos == -1) {
                firstVisiblePos = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor prefsEditor = settings.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisiblePos);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list with this list's id, whether it is playing, paused or
     * stopped; callers ask isPlaying separately.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = ((audioService != null) && (playlist != null) &&
                (playlist.hasSameId(audioService.getPlaylist())));

        return playing;
    }

    // Hands the given playlist to the service, keeping the service's current track where it is the same list
    private void syncServicePlaylist(Playlist playerPlaylist) {
        // Nothing happens without a service or without a list to give it.
        if ((audioService != null) && (playerPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.verify();

                // When the service already holds this very list, its track index is kept as it
                // is. Otherwise the service's current track is looked up in the incoming
                // list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different id means the service is busy with another list, so it is left
                    // untouched and keeps its own list.
                    if (!servicePlaylist.hasSameId(playerPlaylist)) {
                        return;
                    }

                    // The service index is trusted only when it points at the service's current
                    // item. Otherwise that item is looked up in the incoming list, first as the
                    // same item and then by uri. Example: index 3 no longer matching, item found
                    // at 5 in the reloaded list, so 5 becomes current.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = playerPlaylist.indexOf(currentItem);

                            if (trackIndex == -1) {
                                trackIndex = playerPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // When no match is found the incoming list keeps its own index.
                    if (playerPlaylist.isValidIndex(trackIndex)) {
                        playerPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new list takes over the player state, so saved state and rows match the
                // service.
                playerPlaylist.playerState = audioService.getPlaybackState();
            }

            // Runs also when the service held no list, which hands this list to an idle service.
            audioService.setPlaylist(playerPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Class names used by the base activity for the parent check.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621980_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the shared static checker with the "material" key.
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
     * Sets the audio_main layout; the music-controls stub inflated in onCreate lives in it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position is saved on every pause, so restoreListIndex finds it when the list is
     * shown again.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        isRetaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on each start, so a change made in the preferences takes effect when the activity
        // returns.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // Binds only when neither bound nor already waiting, with player type 0 in the start
        // intent.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;

            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // bind to the cache service
        if (!cacheBound) {
            // bindService reports whether a binding was started; storing that in cacheBound makes
            // onStop unbind only a binding that exists.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered after the bind calls, and updatePlaybackUi resets the controls
        // until the service connects.
        registerReceivers();

        updatePlaybackUi();
    }


    /**
     * Undoes onStart in reverse: saves an expandable list unless the manager is busy saving or
     * expanding it, cancels the cache sync, unbinds both services, unregisters the receivers and
     * drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio621980_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindingRequested also counts, so a bind still waiting for its connection is undone.
        if (serviceBound || bindingRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // These views are found again on the next use, because updatePlaybackUi and the handlers
        // look them up when null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }


    /**
     * The metadata fetch is cancelled so its listener does not post dialog work for a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        // The blink timer is stopped so it no longer toggles the time view.
        blinkTimer.stop();
        super.onDestroy();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        isRetaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Every key written here is read back in onCreate, including "LastBad7Html". The dialog scroll
     * position is taken from the live view only while the details dialog is shown; otherwise
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Restoring happens in onCreate from the same bundle; this only calls through.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // Only lists built by the manager are reloaded. The ad state is reset, then the manager's
        // stored status decides: EXPANDED expands again, SAVED loads the saved file, and any other
        // status does nothing.
        if (playlistIsExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio621980_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // 1 day
            }
        }
    }


    /**
     * The service comes from the binder's serviceReference; the null checks below cover get()
     * returning null.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;

            // The controls are refreshed first so they show the state of the newly bound service.
            updatePlaybackUi();

            if (audioService != null) {
                // A list paused in the service starts the blinking time at once.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // A non-empty service list with the same id replaces the local one, so both share one
            // instance and later changes apply to both. An empty or missing service list receives
            // this one instead; a different non-empty list is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist playlistFromService = audioService.getPlaylist();
                    if ((playlistFromService != null) && (playlistFromService.size() != 0)) {
                        if (playlist.hasSameId(playlistFromService)) {
                            playlist = playlistFromService;
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlistFromService);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                    }

                    // Autoplay may start only on a stopped service, or on one paused on another
                    // list, so a user's paused track is not replaced.
                    boolean canAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                    // The intent's track index is used first and both autoplay values are cleared,
                    // so a later reconnect does not start playback again.
                    if (autoPlayTrack >= 0) {
                        int trackIndex = autoPlayTrack;
                        autoPlayTrack = -1;
                        shouldAutoPlay = false;
                        if (canAutoPlay) {
                            playTrack(trackIndex);
                        }
                    } else {
                        if (shouldAutoPlay) {
                            shouldAutoPlay = false;
                            if (canAutoPlay) {
                                playTrack(0);
                            }
                        }
                    }
                }
            }

            // Indicators follow the stored modes once the service is known.
            updateShuffleIndicator(getCurrentShuffleMode());
            updateRepeatIndicator(getCurrentRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Selects the main cache file and merges the second one into it, then gives the service to the
     * adapter and starts a cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;

            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.loadAndMerge(STATIONS_CACHE_FILENAME);

            // the rows show the tracks' cache state
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Without the service the cache sync and the adapter have no cache records to show.
            audioCacheService = null;

            playlistLoadTask = null;
        }
    };
    /**
     * Posted on the seek bar, so it runs on the UI thread. Each run updates the bar and time and
     * posts itself again after 1000 ms only while the service is playing, so the loop ends by
     * itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int positionMillisecs = audioService.getCurrentPosition();
                    // A position of -1 shows "0:00" as the time.
                    if (positionMillisecs != -1) {
                        seekBar.setProgress(positionMillisecs);
                        setTimeCurrent(TimeFormatter.format(positionMillisecs));
                    } else {
                        seekBar.setProgress(positionMillisecs);
                        setTimeCurrent("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           // Each tick flips visibility, so the time blinks at
                                                           // the timer's rate; stopBlink leaves it visible.
                                                           if (currentTimeView != null) {
                                                               currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                                                               blinkVisible = !blinkVisible;
                                                           }
                                                       }
                                                   }
    );


    /**
     * The seek bar is looked up again on each call. When the service does not hold this list,
     * every control is reset and the method ends. Otherwise the bar is enabled, filled from a
     * prepared player and given a listener, and the buttons follow isPlaying.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // Rows are redrawn so no row still shows a play state for this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);
            // Duration and position exist only once the player is prepared; before that the bar
            // shows 0.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The service text replaces the title only when the view is not cached (after
                // playTrack or onStop) or the title is unset or "no track", so a title set by a
                // broadcast, such as an error message, stays.
                if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }

                int duration = audioService.getDuration();
                // A duration of -1 shows "0:00".
                setTimeTotal((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is set again on each call; only user drags seek, and only when the
            // service holds this list.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        // The time follows the drag even when the service plays another list.
                        setTimeCurrent(TimeFormatter.format(progress));
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Acts only once the time view is known, and leaves the time visible after the timer stops.
     */
    private void stopBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no TelephonyManager the device counts as a phone; false only for PHONE_TYPE_NONE.
     */
    private boolean hasPhone() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }


    /**
     * Each id gets its dialog built here once; onPrepareDialog fills it on every showDialog.
     * removeDialog drops a dialog so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field because onPrepareDialog and onSaveInstanceState read the view
                // later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // OK and cancel both mark the details dialog as closed, so it is not shown
                        // again after recreation.
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dlg = new ProgressDialog(this);

                dialog = dlg;

                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);

                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch, so no details dialog
                        // follows; with no task running, nothing happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Every section below follows one pattern: heading, line and text are shown when the field
        // is non-empty and hidden otherwise. The title alone falls back to the no-title string.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Artist section; the album, year, listener and description sections below work
                // the same way.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The restore is posted so it runs after layout, when the scroll view can
                        // reach the stored offset; the offset is 0 unless it was restored from
                        // saved state.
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the metadata fetch for the item set by the context menu. The task's listener
            // builds the details dialog, and the progress dialog stays until then.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A live stream is fetched only when its uri is not the last stream that came
                    // back empty; a known empty stream goes straight to the title-only dialog.
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfo = item;

                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoUpdated(StreamMetadata info) {
                                if ((item != null)) {
                                    showTrackInfo(item, info);
                                }
                            }
                        };

                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        trackInfoTask = task;
                        String uri = item.uri;

                        task.execute(uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // File tracks: the listener posts its work to the handler, so the dialog code
                    // runs on the UI thread whatever thread the task reports from.
                    gettingTrackInfo = item;

                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfoUpdated(final StreamMetadata info) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        if ((item != null)) {
                                            showingTrackInfo = true;

                                            // Same reference check, against StreamMetadata.empty().
                                            // Without real metadata the item's own title is used
                                            // and the other fields are blanked.
                                            if ((info != null) && (info != StreamMetadata.empty())) {
                                                // A file without a title tag keeps the
                                                // playlist's title.
                                                trackInfoTitle = (info.title != null) && (info.title.length() > 0)
                                                        ? info.title : item.title;
                                                trackInfoAlbum = info.album;
                                                trackInfoArtist = info.artist;
                                                trackInfoYear = info.year;
                                            } else {
                                                trackInfoTitle = item.title;
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                            }
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showDialog(DIALOG_TRACK_INFO);
                                        } else {
                                            Toast.makeText(Audio621980.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    };

                    // Asset path: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                    // empty folder leaves the uri as it is.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;

                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio621980.this, getString(R.string.unable_to_get_track_info, item.uri), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other track is fetched from its uri by StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        String uri = item.uri;

                        task.execute(uri);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed and an error toast shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio621980.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * A swatch of -1 leaves the toolbar background unchanged; a text color of -1 makes
     * applyThemeColors take its color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextRgb) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(bodyTextRgb);
    }

    /**
     * Sets up the controls and list, restores the saved dialog and title state, reads the autoplay
     * extras, and then either asks the playlist manager for the list or builds it from resources
     * and shows it. Colors default to the theme until a toolbar swatch arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio621980_activity_title);

        // The music controls are inflated from a stub; NO_ID lets the inflated view keep the id
        // from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View v = viewStub.inflate();
            if (v == null) {
                viewStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The local flag is also true while a metadata fetch was running, which affects the max
        // age chosen below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                showingTrackInfo = true;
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
                // The last title is put back at once, before any service is bound.
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean launchedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh launch that did not come from the notification starts track 0 by itself.
        shouldAutoPlay = (savedInstanceState == null) && !launchedFromNotification;
        // When the manager is already loading, the list arrives by broadcast later; on a fresh
        // start the expandable flag is worked out again, and the refresh animation covers the
        // wait.
        if (!Audio621980_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = (Playlist.isExpandable(this, R.array.Audio621980_track_types,
                    R.array.Audio621980_track_files));
            if (playlistIsExpandable) {
                needRefreshAction = true;
                long maxAge = 24 * 60 * 60 * 1000; // 1 day
                // While the details dialog was shown or being fetched, a max age of 0 is sent
                // instead of one day.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Lists that cannot be expanded are built right here from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.templateName = "Audio621980/playlist_20";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio621980_track_files,
                        R.array.Audio621980_track_titles,
                        R.array.Audio621980_track_descriptions,
                        R.array.Audio621980_track_types);
                resourceExpander.source = Playlist.Source.AUTOMATIC;
                resourceExpander.shuffleMode = getCurrentShuffleMode();
                resourceExpander.repeatMode = getCurrentRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                updateList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = (Playlist.isExpandable(this,
                        R.array.Audio621980_track_types, R.array.Audio621980_track_files));
            }

            if (Audio621980_PlaylistManager.isLoading(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, bannerLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            lastRotation = rotation;
        }

        // Colors start from the toolbar theme; onToolbarSwatchReady may replace them.
        applyThemeColors(-1);
    }

    /**
     * Share is shown as an action with its icon; the refresh item is kept only for expandable
     * lists, and an animation asked for earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, bannerLayout);
    }

    /**
     * The list is handed over through setLoadedPlaylist before the SAVE request starts, and the
     * manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621980.PlaylistManager.action.SAVE", null,
                this, Audio621980_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        Audio621980_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Without the menu item yet, the animation starts once the options menu is created
    private void startRefreshAnimation() {
        // Expanding the action view shows the progress; the pending flag is cleared because the
        // request has been met.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu does
     * not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenActionReady = false;
    }

    /**
     * Items left unhandled go to the superclass; the two shuffle entries leave handled false, so
     * the superclass sees them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The list position is saved before the list is rebuilt.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // With a prepared player the text is built from the now-playing text plus a remote
            // item's uri; otherwise from the list's current item. An empty result falls back to
            // the station name.
            case R.id.share: {
                String text = "";

                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        text += (text.length() > 0) ? " " : "";
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
            }
            break;

            case R.id.goto_current_track:
                // Shows a toast on each selection.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Checks the radio entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();

                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Play sends the list's current index, or 0 without a list. Previous and next go to the
     * service when it holds this list; otherwise they only move the list's own index and redraw
     * the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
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
                if (isPlayingThisPlaylist()) {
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
                if (isPlayingThisPlaylist()) {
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
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // The indicator toggles between sequential and shuffle, with a toast naming
                    // the new mode.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();

                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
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

    @Override
    public void onItemClick(int trackIndex) {
        // A negative index means no row, so nothing plays.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry uses the group id for the action and the item id for the track index, which
        // onContextItemSelected decodes. The details entry needs an item, and the ringtone entry
        // needs a phone.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (showRingtoneOption && hasPhone()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if (showNotificationOption) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (showAlarmOption) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (showShareOption) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    // The item id carries the track index, the group id the action
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // An item id of -1 carries no track and goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 need the system write-settings permission first, and then the
                // storage permission inside setSoundWithPermission.
                case 1:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(SHOW_RINGTONE_READ_REQUEST, trackIndex);
                        } else {
                            requestWriteSettingsPermission(SHOW_RINGTONE_READ_REQUEST, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(SHOW_NOTIFICATION_READ_REQUEST, trackIndex);
                        } else {
                            requestWriteSettingsPermission(SHOW_NOTIFICATION_READ_REQUEST, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(SHOW_ALARM_READ_REQUEST, trackIndex);
                        } else {
                            requestWriteSettingsPermission(SHOW_ALARM_READ_REQUEST, trackIndex);
                        }
                    }
                    break;

                // Shares the row's listening text, falling back to the station name when that text
                // is empty.
                case 4:
                    if (showShareOption) {
                        Intent shareIntent = null;

                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                String text = buildListeningText(audioItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationNames.getName(Audio621980.this, stationIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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

                // The item is stored for onPrepareDialog, which starts the fetch when the progress
                // dialog opens.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11: // download, then play
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                // Two request codes come from RequestCodes.next(), one per
                                // PendingIntent. PendingIntents with the same request code and an
                                // equal intent would be reused instead of made anew.
                                int requestCode = RequestCodes.next();
                                Playlist playlistForCache = this.playlist;
                                String titleForCache = audioItem.title;

                                Intent playActionIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                                playActionIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
                                playActionIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                                if (playlistForCache != null) {
                                    playActionIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", playlistForCache.id);
                                }
                                playActionIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio621980_PlaylistManager.getPrefix());
                                if ((titleForCache != null) && !titleForCache.isEmpty()) {
                                    playActionIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", titleForCache);
                                }
                                // The load intent lets whoever plays the download reload this list
                                // from the saved file before playing.
                                Intent playlistLoadIntent = Audio621980_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_FILENAME);
                                playActionIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playActionIntent, 0);

                                if (autoPlayIntent != null) {
                                    // A bound cache service downloads directly with the play
                                    // intent; otherwise a DOWNLOAD request with the same intent
                                    // starts the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", autoPlayIntent);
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

                case 12: // queue download
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            // Only cacheable, non-live items are queued, directly or through a
                            // DOWNLOAD request without autoplay.
                            if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    if (this.playlist != null) {
                        // Cancelling needs a bound cache service; without one the request is
                        // dropped.
                        if (audioCacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Both ids play the chosen row.
                case 14: // play
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    if (audioService != null) {
                        boolean update = false;

                        // Pause is sent only when the service holds this list and the row is its
                        // current track; other rows are ignored.
                        if (this.playlist != null) {
                            boolean run = this.playlist.hasSameId(audioService.getPlaylist());
                            if (run) {
                                run = this.playlist.isCurrent(trackIndex);

                                if (run) {
                                    update = true;
                                    audioService.playerType = 0;
                                    audioService.setAutoResume(false);
                                }
                            }
                        }

                        if (update) {
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null) {
                        boolean update = false;

                        // Stop follows the same rule as pause: this list and the current track
                        // only.
                        if (this.playlist != null) {
                            boolean run = this.playlist.hasSameId(audioService.getPlaylist());
                            if (run) {
                                run = this.playlist.isCurrent(trackIndex);

                                if (run) {
                                    update = true;
                                    audioService.playerType = 0;
                                    audioService.setAutoResume(false);
                                }
                            }
                        }

                        if (update) {
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18: // restart from the beginning
                    if ((audioService != null) && (this.playlist != null)) {
                        boolean update = false;

                        // The current track is sought to 0 in the player as well; any other row
                        // only has its stored cache position reset, which needs the cache service.
                        if (this.playlist.hasSameId(audioService.getPlaylist()) && this.playlist.isCurrent(trackIndex)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(this.playlist.getUri(trackIndex), 0);
                            }
                            update = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(this.playlist.getUri(trackIndex), 0);
                            update = true;
                        }

                        if (update) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // delete download
                    // Deletes directly through a bound cache service, or else by starting it with
                    // a DELETE request.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }


    /**
     * Below Android M there is no write-settings permission, so the result is true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Stores the pending action, then offers to open the system write-settings screen for this
     * package; the answer comes to onActivityResult.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                                startActivityForResult(intent, SHOW_WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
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
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // With the permission granted, the pending action resumes through setSoundWithPermission,
        // which may still ask for storage; a refusal clears it.
        if (requestCode == SHOW_WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * The request code is the sound type, and the track comes from pendingTrackIndex. The pending
     * fields are cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SHOW_RINGTONE_READ_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SHOW_NOTIFICATION_READ_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SHOW_ALARM_READ_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Registered for the two SetRingtoneService results; both are recognised and neither changes
     * the screen.
     */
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
     * Registered in registerReceivers for the four cache broadcasts.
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
     * Created and registered in registerReceivers, and unregistered and nulled in onStop.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        // The older task is cancelled so its late result cannot overwrite newer row states.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // Set before execute because doInBackground reads everything through this reference.
        cacheSyncTask.audio = this;
        cacheSyncTask.execute();
    }
    /**
     * Every broadcast is ignored unless the service holds a list with this list's id, so another
     * list's playback does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");

                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // valueOf throws for a state string that is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

                switch (state) {
                    // Preparing shows the new title and the pause button and resets the time to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    // Playing runs the full refresh, which also restarts the progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused switches to the play button and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // The seek bar is looked up again because onStop clears it; a title that named
                    // a track is blanked.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after each state change so the playing row is marked.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and time only while the bar view is known.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");

                // An empty text shows "no track"; while stopped, a title that still names a track
                // is blanked instead.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    /**
     * Handles the manager's answers: a loaded or expanded list replaces the local one and is
     * synced to the service, a missing saved list triggers an expansion, and an ERROR_EXPANDING
     * status stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app796868.Audio621980.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: true when a service exists and holds no
                // list or one with the old list's id.
                boolean isSelected = true;

                if (audioService == null) {
                    isSelected = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && !servicePlaylist.hasSameId(playlist)) {
                        isSelected = false;
                    }
                }

                // The stored modes are read before the swap and put on the new list, because a
                // loaded list may carry other modes.
                Playlist.RepeatMode playerRepeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode playerShuffleMode = getCurrentShuffleMode();

                Playlist playlistFromService = Audio621980_PlaylistManager.getLoadedPlaylist();
                if (playlistFromService != null) {
                    playlist = playlistFromService;
                    playlist.repeatMode = playerRepeatMode;
                    playlist.shuffleMode = playerShuffleMode;

                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getCurrentShuffleMode());
                    updateRepeatIndicator(getCurrentRepeatMode());
                    // A freshly loaded list is saved again at once.
                    savePlaylist();

                    if (isSelected) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio621980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is built anew.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio621980.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Here a service holding no list also counts as selected, so the expanded list is
                // handed over.
                boolean isSelected = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode playerRepeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode playerShuffleMode = getCurrentShuffleMode();

                Playlist playlistFromService = Audio621980_PlaylistManager.getLoadedPlaylist();
                if (playlistFromService != null) {
                    playlist = playlistFromService;

                    playlist.repeatMode = playerRepeatMode;
                    playlist.shuffleMode = playerShuffleMode;

                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getCurrentShuffleMode());
                    updateRepeatIndicator(getCurrentRepeatMode());

                    if (isSelected) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The animation stops even when no list came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev731714.app796868.Audio621980.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.Audio621980.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");

                if (statusValue != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
