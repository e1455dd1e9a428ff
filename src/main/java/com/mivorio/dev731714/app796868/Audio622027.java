/*
 * Shows one playlist as a list of tracks above a bar of player controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks which tracks are downloaded.
 * In onCreate the playlist is either built directly from resource arrays or requested from
 * Audio622027_PlaylistManager. In that second case the result arrives later as a local broadcast,
 * and PlaylistManagerReceiver swaps it into the playlist field. onStart binds both services and
 * registers four local receivers, and onStop undoes each of these steps. In between, the player's
 * state broadcasts keep the seek bar, title and buttons current, and CacheSyncTask reconciles
 * cache records against files on disk and the service's current track. The playlist, audioService
 * and cacheService fields are shared by all of these paths, and most of them check for null first
 * because each arrives at its own time.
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

/**
 * The list rows report clicks and long-press menus back here through the adapter's two listener
 * interfaces. View clicks on the control bar arrive through onClick.
 */
public class Audio622027 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The adapter is always a PlaylistAdapter. refreshList creates it on first use and afterwards
     * only swaps its playlist.
     */
    protected RecyclerView recyclerView;

    /**
     * Obtained in onCreate. Every receiver in this class is registered on it in onStart and
     * removed from it in onStop, so broadcasts are only handled while the activity is started.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The list shown and sent to the service. It is replaced when the manager loads or expands a
     * list, and also by the service's own instance when both share an id, so the activity and the
     * service can end up editing one object.
     */
    private Playlist playlist;
    /**
     * Each receiver field stays null while unregistered. onStart checks for null so that it never
     * registers a second copy, and onStop sets the field back to null after unregistering.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistLoadTask cacheStatusListener;

    /**
     * True when the track resource arrays must be expanded by the playlist manager rather than
     * read directly. It chooses between loading and building in onCreate, triggers a save in
     * onStop and a reload in onRestart, and survives recreation through the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Set only on a fresh launch that did not come from the notification. Whichever of
     * onServiceConnected or refreshList first has both a playlist and a service consumes it and
     * then clears it.
     */
    private boolean autoPlayPending;
    /**
     * A track index taken from the launching intent's AutoPlayTrack extra. The value -1 means
     * none. When set, it takes precedence over autoPlayPending.
     */
    private int autoPlayIndex = -1;

    /**
     * Holds the refresh action only after onCreateOptionsMenu has kept it. It is null while the
     * menu is not built or when no refresh is needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu item existed, so
     * onCreateOptionsMenu can show it once the item is created.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh action stays in the options menu. It is set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;

    private static boolean enabled = true;
    /**
     * A single shared instance that isParentReachable asks whether the parent screen can be
     * reached with the material theme.
     */
    private static MivorioActivity.ParentChecker themeChecker =
            new  MivorioActivity.ParentChecker();


    /**
     * Set while the activity hands over its non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Used both as the list's layout manager and to save and restore the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Passed to StationNames.getName to produce the fallback share text when no track text is
     * available.
     */
    int defaultArtResId = -1;

    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * These four flags gate both which entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. onServiceDisconnected
     * leaves it in place, so code that uses it checks it for null, not serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Holds bindService's return value from onStart, and is set again when the connection arrives.
     * onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    /**
     * serviceBinding marks a bind request that has been made, and serviceBound marks a connection
     * that has arrived. onStop unbinds when either is set, so a bind still pending is released as
     * well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean shareMenuVisible = true;

    /**
     * The latest cache sync task. startCacheSync cancels it before starting a new one, and onStop
     * cancels it and sets the field to null.
     */
    private CacheSyncTask cacheTask;

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether newer text may overwrite it.
     */
    private String statusText;

    /**
     * Runs off the UI thread to bring each cache record of the playlist into line with two things:
     * whether its local file still exists, and whether the service is playing it. The result is
     * true when any record was changed, so that onPostExecute redraws the list once.
     */
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {
        /**
         * Assigned by startCacheSync before execute. The background thread reads the activity's
         * playlist, audioService and cacheService through this field.
         */
        Audio622027 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... objs) {
            // Stays false unless at least one record is changed. Queuing a download alone does not
            // set it.
            boolean result = false;
            Playlist currentPlaylist = activity.playlist;
            // Without a playlist or a bound cache service there is nothing to compare, so the task
            // returns false and nothing is redrawn.
            if (null != currentPlaylist && null != activity.cacheService) {
                // Both settings are read once per run, so a change made during the run takes
                // effect on the next sync.
                boolean caching = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloaderEnabled();

                AudioService playerService = activity.audioService;
                if (null != playerService) {
                    // When the service is on a different list, sameList is false. The checks below
                    // then treat every track of this list as not playing, whatever serviceItem
                    // holds.
                    boolean sameList = currentPlaylist.hasSameId(playerService.getPlaylist());
                    AudioItem serviceItem = sameList ? playerService.getCurrentItem() : AudioItem.empty();

                    int count = currentPlaylist.size();
                    // The loop stops as soon as the task is cancelled, which happens when
                    // startCacheSync replaces it or onStop cancels it. Changes already made are
                    // kept.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (null != track) {
                            String uri = track.uri;
                            boolean isServiceTrack = track.isSameTrack(serviceItem);
                            // A track with no cache record skips the file checks but can still
                            // receive a playing or paused state further down.
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);

                                // See if the saved state needs updating
                                if (item.downloaded) {
                                    // It should be saved, but is there a valid local file?
                                    if (!(caching && activity.cachedFileExists(item.fileName))) {
                                        // A record flagged as downloaded whose file is missing, or
                                        // any downloaded record while caching is off, is marked as
                                        // not completed.
                                        activity.cacheService.setCompleted(uri, false);
                                        result = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (caching && activity.cachedFileExists(item.fileName)) {
                                        activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = item.state;

                                // See if the playing state needs updating
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !isServiceTrack)) {
                                    // It shouldn't be playing, make sure it isn't
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // If it's playing, update the state
                            if (sameList && isServiceTrack) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (playerService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (null != track) {
                            String uri = track.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                // A valid file skips to the next track with continue, so result
                                // stays unchanged for that record.
                                if (item.downloaded) {
                                    // It should be saved, but is there a valid local file?
                                    if (caching && activity.cachedFileExists(item.fileName)) {
                                        // Still valid
                                        continue;
                                    }
                                    activity.cacheService.setCompleted(uri, false);
                                } else {
                                    // A record that is neither flagged downloaded nor in the
                                    // DOWNLOADED state needs no change here.
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (caching && activity.cachedFileExists(item.fileName)) {
                                        activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when one of the two updates above was made.
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Runs on the UI thread. A cancelled task, or one that changed nothing, leaves the list as
         * it is. Otherwise all rows are redrawn, because any of them may have changed.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Inflated in onCreateDialog for the info dialog. onSaveInstanceState reads the scroll
     * position from this view.
     */
    View trackInfoView;
    /**
     * The info dialog's scroll offset. It is reset to 0 for each new result, saved across
     * recreation, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings are what the info dialog shows. A null or empty value hides that section along
     * with its heading and line. They are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched. A non-null value means a fetch is in progress, and it
     * is saved as GettingTrackInfo so that a recreated activity reloads with a max age of zero.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * The uri of the last live stream whose metadata came back empty. Asking for the same uri
     * again shows empty info at once instead of fetching again.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible. OK and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean trackInfoShowing;

    private int toolbarColor;
    /**
     * Tint for the control icons and time labels. It starts with the value shown until
     * applyToolbarColors sets it from a swatch or the toolbar theme.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their off state. Unless the toolbar theme
     * supplies an inactive variant, it equals iconColor.
     */
    private int indicatorColor = 0xDFFFFFFF;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622027_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Example: title "Song", artist "A", year "2001" gives "Song (A, 2001)", inside the
     * listening_to text. A shareable uri is appended after a space. An empty title falls back to
     * the uri alone, with no details. A null item, or one with neither title nor uri, gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        // A null item, or one with neither title nor uri, leaves this empty. The final check then
        // returns an empty string, so callers can use their own fallback.
        String text = "";

        if (null != item) {
            text = item.title;
            if (null == text || text.length() <= 0) {
                text = item.uri;
                if (null != text && text.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            } else {
                // Only non-empty details count, so a detail holding an empty string is treated the
                // same as a missing one.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if(artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if(album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if(year != null && year.length() > 0) {
                    hasYear = true;
                }

                // The parentheses appear only when at least one detail exists. With just an album
                // and a year the text is "Song (B, 2001)", and with only a year it is "Song
                // (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                            text += year;
                    }
                    text += ")";
                }

                // Remote items also carry their uri, so the shared text holds the stream address.
                // The space is added only when text is already present.
                if(item.isRemote()) {
                    text += (text.length() > 0) ? " " : "";
                    text += item.uri;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to string, which receives the text as its
        // format argument.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * type 1, 2 and 3 select ringtone, notification and alarm sound, as the switch below shows.
     * The type and track are stored first so that the permission callbacks can finish the job
     * after the activity has asked the user.
     */
    private void setRingtoneWithPermission(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        // Without the storage permission nothing is set yet. The request carries the type as its
        // request code, and onRequestPermissionsResult maps codes 1, 2 and 3 back to the same
        // three sound types.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a reason should be shown, a confirm dialog explains it first.
            // Only OK goes on to the system request, and Cancel, any other button or dismissing
            // the dialog clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio622027.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // The sound is set later, from onRequestPermissionsResult, if the user grants the
            // permission.
            return;
        }

        // With the permission held, the sound is set at once. An unknown type sets nothing, but
        // the pending values are still cleared below.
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
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the allowed age
     * in milliseconds. The outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622027.PlaylistManager.action.LOAD", null, this,
                Audio622027_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
                "Audio622027_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    private boolean isNewHtml(String html) {
        // True for any non-null uri other than the last one that produced empty stream metadata.
        return null != html && !html.equals(lastBadHtml);
    }

    /**
     * The name is resolved inside the cache service's directory. The result is false when no cache
     * service is bound or the name is null or empty. CacheSyncTask calls this from its background
     * thread.
     */
    private boolean cachedFileExists(String fileName) {
        return null != cacheService && null != fileName && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Fills the info fields from stream metadata. Artist, album and year are always cleared
     * because stream metadata carries none of them, and the description always comes from the
     * item.
     */
    private void showTrackInfo(AudioItem item, final StreamMetadata info)
    {
        String shoutcastInfo;

        // Stream info is compared by reference with StreamMetadata.empty(). An empty result shows only
        // the title and description.
        if (null == info || info == StreamMetadata.empty()) {
            shoutcastInfo = "";
            trackInfoTitle = item.title;
        } else {
            // The platform line separator places a blank line between the item title and the
            // stream's current song title. With no song title, only the item title is shown.
            String newLine = System.getProperty("line.separator");

            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + newLine + newLine +
                            info.getSongTitle() : item.title;

            // Any non-zero status reads as online, and 0 reads as offline.
            int levelId = info.status != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline;

            // The listener, peak, maximum and bitrate lines each come from a format string, one
            // per line under the status line.
            shoutcastInfo = getString(levelId) + newLine +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the in-flight state at once, then posts the display work to the UI handler, so it may
     * be called from the fetch task's callback. The progress dialog is removed before the info
     * dialog is shown, and the scroll offset starts at 0.
     */
    void showTrackInfoPost(final AudioItem item, final StreamMetadata info) {
        infoTask = null;
        pendingItem = null;
        if (null != uiHandler) {
            // Show results
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    showTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflating first gives the menu all its entries, and the steps below then remove or
        // adjust the ones this state does not want.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is either pinned to the toolbar with its icon or removed from the menu.
        if (shareMenuVisible) {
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

        // The refresh action is kept only when refreshNeeded is set. A progress request made
        // before the menu existed is applied now that the item is available.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            // Clearing the field makes showRefreshItem record a pending request instead of
            // expanding an item that is not in the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This overload of the base class receives the inflater and the menu, together with the
        // flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shuffle submenu checks "off" only for SEQUENTIAL, and "on" for any other mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleItem) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (null != subMenu) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (null != checkedItem) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatItem) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (null != subMenu) {
                // The repeat submenu checks "off" unless the mode is ONE_TRACK or ALL_TRACKS.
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
                if (null != checkedItem) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;

        // Handled items set retVal to true. The shuffle entries leave it false, so those
        // selections also reach the base class.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists. Without one, the selection
                // falls through to the base class.
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
                break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt, so that refreshList can
                // restore it once the expanded list arrives.
                saveListPosition();

                expandPlaylist();

                getEventAction();
                getActivityTitleForAnalytics();

                retVal = true;
                break;
            }
            case R.id.share:
            {
                // A prepared service supplies the text. Its now playing text is used unless it is
                // the no_track placeholder, and a remote track's uri is appended.
                String trackTitle = "";
                if (null != audioService && audioService.isPrepared()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (null != trackTitle && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to,
                                trackTitle);
                    } else {
                        trackTitle = "";
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if(trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += track.uri;
                    }
                } else {
                    // Without a prepared service, the text comes from the playlist's current item.
                    // No playlist, or a current index of -1, gives an empty text.
                    if (null == playlist || playlist.getCurrentIndex() == -1) {
                        trackTitle = "";
                    } else {
                        AudioItem track = playlist.getCurrentItem();
                        trackTitle = buildNowPlayingText(track);
                    }
                }

                // An empty text falls back to the listening_to string filled with the station name
                // for defaultArtResId.
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to,
                            StationNames.getName(this, defaultArtResId));
                }

                // The text goes out as a plain-text ACTION_SEND intent, so any app that accepts
                // shared text can take it.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                retVal = true;
                break;
            }

            case R.id.stop:
                // The stop request is sent as a service intent with the service's stop action.
                // Nothing is sent when no service is bound.
                if (null != audioService) {
                    Intent intent = new Intent(
                        audioService.getStopAction(),  null,
                            this, audioService.getClass());
                    startService(intent);
                }
                retVal = true;
                break;
        }

        return retVal || super.onOptionsItemSelected(item);
    }

    /**
     * The same listener handles both buttons, so it tells them apart through its which argument.
     * The cancel listener covers dismissal by back press or by touching outside.
     */
    private void showConfirmDialog(String message,
           DialogInterface.OnClickListener listener,
           DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog dialog =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dialog.show();
    }

    /**
     * Null or empty messages are ignored. The Toast is created on first use and then only has its
     * text replaced.
     */
    private void showToast(String msg) {
        if (null != msg && msg.length() > 0) {

            if (null == toast) {
                toast = Toast.
                   makeText(this, "",
                        Toast.LENGTH_SHORT);
            }

            if (null != toast) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A swatchBody of -1 means no swatch is available. In that case the control color of the
     * toolbar theme is used when the theme attribute exists, and otherwise the earlier iconColor
     * stays.
     */
    private void applyToolbarColors(int swatchBody) {
        // Change the toolbar colors for contrast
        if(swatchBody != -1) {
            iconColor = swatchBody;
        } else {
            int toolbarThemeId = ColorInfo.getAttrResourceId(this,
                    R.attr.toolbar_theme);

            if(toolbarThemeId != 0) {
                Context themeContext = ColorInfo.getThemedContext(this, toolbarThemeId);
                swatchBody = ColorInfo.getControlColor(themeContext);
                iconColor = swatchBody;
            }
        }
        // The indicator color starts equal to the icon color, and the toolbar theme can replace it
        // with its inactive variant of that color. Shuffle and repeat use it to show the off
        // state.
        indicatorColor = iconColor;
        int toolbarThemeId = ColorInfo.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context themeContext = ColorInfo.getThemedContext(this, toolbarThemeId);
            indicatorColor = ColorInfo.getInactiveColor(themeContext,
                iconColor);
        }

        // Each control is looked up and tinted only if the current layout contains it, so the
        // method works even when the control bar was not inflated.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (null != play) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (null != pause) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(iconColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (null != prev) {
            prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (null != next) {
            next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (null != shuffle) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != repeat) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (null != textView) {
            textView.setTextColor(iconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchTitleText, int swatchBody) {
        // A swatchTitleText of -1 leaves the control bar background unchanged. Any other value
        // becomes the toolbar color and the bar's background.
        if(swatchTitleText != -1) {
            toolbarColor = swatchTitleText;
            LinearLayout controlsLayout =
                (LinearLayout)findViewById(R.id.music_controls);
            if (null != controlsLayout) {
                controlsLayout.setBackgroundColor(
                    toolbarColor);
            }
        }

        applyToolbarColors(swatchBody);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before any receiver can be registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622027_activity_title);

        // The control bar is inflated from a stub. Passing NO_ID lets the inflated root keep the
        // id set in the music_controls layout instead of taking the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (null == stub.inflate()) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached. Each one found is routed to onClick, while missing
        // ones are skipped.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (null != button) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != button) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler. Unlike the controls, it is used here without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean fromNotification = false;
        boolean gettingInfo = false;
        // Keys here match those written in onSaveInstanceState. The info dialog's contents, the
        // refresh progress and the expandable flag all survive recreation.
        if (null != savedInstanceState) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved GettingTrackInfo item means a fetch was cut off by recreation. It becomes
            // pendingItem again and forces a fresh load below.
            gettingInfo = null != (pendingItem =
                savedInstanceState.getParcelable("GettingTrackInfo"));
            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown again right away, before the service reconnects.
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            progressPending =
                savedInstanceState.
                    getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                savedInstanceState.
                    getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.
                    getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (null != intent) {
            // The autoplay index is honored only on a fresh launch. After recreation it is -1, so
            // the same track is not started twice.
            autoPlayIndex =
                savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }


        // A fresh launch that did not come from the notification asks for the first track to start
        // once the service and playlist are both ready.
        if (null == savedInstanceState && !fromNotification) {
            autoPlayPending = true;
        } else {
            autoPlayPending = false;
        }

        // When the manager is not already loading, the list is either requested from it or built
        // here, depending on whether the resource arrays need expansion.
        if (!Audio622027_PlaylistManager.isLoading(this)) {
            // Must know whether the list is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio622027_track_types, R.array.Audio622027_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. The limit drops to 0 when track
                // info was being shown or fetched.
                long maxAge = 86400000L;	// Refresh once per day
                if (trackInfoShowing || gettingInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
                        this);
                builder.templateName = "Audio622027/playlist_62";
                builder = builder.fromResources(this, R.array.Audio622027_track_files,
                    R.array.Audio622027_track_titles,
                    R.array.Audio622027_track_descriptions,
                    R.array.Audio622027_track_types);
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = this.getClass().getName();

                playlist = builder.build();
                refreshList();
            }
        } else {
            if (null == savedInstanceState) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio622027_track_types, R.array.Audio622027_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio622027_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, layout);

        // The display rotation at creation time is stored in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            lastRotation = rotation;
        }

        // The initial tint uses -1, so the colors come from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected boolean isParentReachable() {
        boolean available = themeChecker.check(this, "material");
        return available;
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
     * Runs when the player service binds. It adopts the service, refreshes the control bar,
     * reconciles the two playlists and then performs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference to the service, and get() returns it. The null checks
            // below allow for get() returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            // A service paused on this list starts the blinking time display, the same as a Paused
            // broadcast would.
            if (null != audioService && isCurrentPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (null != blinker) {
                        blinker.start();
                    }
                }
            }
            if (null != playlist && null != audioService) {
                Playlist service_playlist =
                    audioService.getPlaylist();
                // A service with no list, or an empty one, is given this activity's playlist.
                if (null == service_playlist || service_playlist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.hasSameId(service_playlist)) {
                    // When both lists share an id, the activity takes the service's instance, so
                    // the adapter and the service show and change the same object.
                    playlist = service_playlist;
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(service_playlist);
                    }
                }

                // Autoplay may start only when the service is stopped, or paused on a different
                // list. For example, a service paused on this same list is left paused.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                // An explicit index takes precedence over the plain pending flag. Both are cleared
                // even when playing is not allowed, so each launch tries at most once.
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed after the playlists are reconciled, since the modes may fall
            // back to the service's values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service binds. It selects the shared cache file, merges in this
     * activity's own records, gives the service to the adapter and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio622027_cache.dat");

            // the rows show the tracks' cache state
            if (null != recyclerView && null != recyclerView.getAdapter()) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // With the service gone, cachedFileExists and CacheSyncTask see null and skip their
            // checks.
            cacheService = null;
            cacheStatusListener = null;
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible. It is started while
     * the service is paused, and hideBlinker stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                if (null != currentTimeView) {
                    currentTimeView.setVisibility(blinkState ?
                            View.VISIBLE : View.INVISIBLE);
                    blinkState = !blinkState;
                }
            }

        }
    );
    /**
     * The label's visibility for the next tick, flipped on each run.
     */
    private boolean blinkState = false;

    /**
     * Updates the seek bar and elapsed time, then reposts itself after 1000 ms while the service
     * is still playing. The chain ends on the first run after playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int elapsedMillisecs =
                        audioService.getCurrentPosition();
                    // A position of -1 is passed to the seek bar as it is, and the time label
                    // shows "0:00".
                    if (elapsedMillisecs != -1) {
                        seekBar.setProgress(elapsedMillisecs);
                        String time =
                            TimeFormatter.format(
                                elapsedMillisecs);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(elapsedMillisecs);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(
                            progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Written in onCreate from the display's rotation.
     */
    private int lastRotation = -1;

    /**
     * Asks the playlist manager to build the list from the four resource arrays and save it when
     * done, and shows refresh progress in the meantime. The result arrives as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622027.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio622027_PlaylistManager.class);

        // The template list carries the activity's current modes and class name. It is registered
        // as the manager's current playlist before the expand request is sent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
                this);
        builder.templateName = "Audio622027/playlist_62";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio622027_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio622027_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio622027_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio622027_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio622027_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
                "Audio622027_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // If the menu is not built yet, the progress request is kept until it is.
        showRefreshItem();
    }

    /**
     * Handles the manager's results. PLAYLIST_SAVED is in the filter but matches no branch here,
     * so it changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Work out whether the service is on this list before the playlist field is
                // replaced. After the replacement, hasSameId would be comparing against the newly
                // loaded list. A service with no list counts as being on this one.
                boolean isServicePlaylist = false;
                if (null != audioService) {
                    Playlist servicePlaylist =
                        audioService.getPlaylist();
                    if (null == servicePlaylist ||
                            servicePlaylist.hasSameId(playlist)) {
                        isServicePlaylist = true;
                    }
                }

                // The modes are read before the list is replaced, so the new list takes on the
                // user's current repeat and shuffle settings.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle =
                    getShuffleMode();

                Playlist loaded = Audio622027_PlaylistManager.getCurrentPlaylist();
                if (null != loaded) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // The service is aligned with the new list before the rows are rebuilt, so the
                    // highlighted track matches the one that is playing.
                    processServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving hands the list to the manager as its current playlist and writes it
                    // back to the JSON file.
                    savePlaylist();

                    // The service is switched to the new list only if it was on the old one or had
                    // none.
                    if(isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // The UI is refreshed after the service has the new list, so
                    // isCurrentPlaylistPlaying compares against the right id.
                    refreshPlayerUi();

                    if (null != audioService) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (null != blinker) {
                                    blinker.start();
                                }
                            }
                        }
                    }

                }
            } else if ("com.mivorio.dev731714.app796868.Audio622027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so it is rebuilt from the resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio622027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Works like the loaded branch, but does not save, because the expand request
                // already asked the manager to save, and it also ends the refresh progress.
                boolean isServicePlaylist = false;
                if (null != audioService) {
                    Playlist servicePlaylist =
                        audioService.getPlaylist();
                    if (null == servicePlaylist ||
                            servicePlaylist.hasSameId(playlist)) {
                        isServicePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle =
                    getShuffleMode();

                Playlist newPlaylist =
                    Audio622027_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    processServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if(isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Progress is hidden even when no list came back.
                hideRefreshItem();
            } else if ("com.mivorio.dev731714.app796868.Audio622027.PlaylistManager.broadcast.ERROR".equals(action)) {
                String code_string =
                    intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                // The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING ends the
                // refresh progress, and other errors are ignored.
                if (null != code_string) {
                    PlaylistStatus code = PlaylistStatus.
                        valueOf(code_string);
                    switch (code) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            // Ignore
                            break;
                    }
                }
            }
        }
    }

    /**
     * Expanding the action view shows the progress indicator. Without a menu item, the request is
     * remembered in progressPending.
     */
    private void showRefreshItem() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapsing the action view ends the progress indicator. The pending request is cleared in
     * either case.
     */
    private void hideRefreshItem() {
            if (null != refreshMenuItem) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            progressPending = false;
    }

    /**
     * Handles the player service's broadcasts. TRACK_CHANGED is in the filter but matches no
     * branch here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored while the service is on a different list or none is
            // bound, so another screen's playback does not change this control bar.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra names an AudioService.PlaybackState constant.
                String state = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the position to 0.
                    case Preparing:
                        if (null != audioService) {
                            String nowPlaying =
                                audioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }
                        updatePlayPauseButtons(true);
                        hideBlinker();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        hideBlinker();
                        break;
                    // Paused shows the play button and makes the elapsed time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (null != blinker) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again if needed.
                        if (null == seekBar) {
                            seekBar = (SeekBar)
                                findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        hideBlinker();
                        // On stop, a real title is cleared, while the no_track placeholder is left
                        // as it is.
                        if (null != statusText &&
                                !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        // Ignore
                        break;
                }

                // Force the adapter to refresh the view
                // for the current selection
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0. The bar and the elapsed-time label are both
                // moved to it.
                if (null != seekBar) {
                    int seekPosition = intent.getIntExtra(
                        "com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. While the service is stopped with
                // other text on screen, the new text is blanked instead.
                if (null == nowPlayingText || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // But don't let the text get overwritten...
                    if (null != audioService &&
                            audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped &&
                                        (null != statusText &&
                                    !statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra(
                        "com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                // An error message replaces the title. A missing message leaves the title
                // unchanged.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    private boolean isCurrentPlaylistPlaying() {
        // True when the service's list has the same id as this activity's list, whether or not
        // audio is actually playing.
        return null != audioService && null != playlist &&
            playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * The playlist is handed to the manager as its current playlist before the SAVE request is
     * started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622027.PlaylistManager.action.SAVE", null, this,
                Audio622027_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
            "Audio622027_playlist.json");
        Audio622027_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private static String getEventAction() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void playTrack(int position) {
        // The list's index changes before the item is checked, so an adapter without that row
        // still moves the selection.
        if (null != playlist) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (null != adapter) {
            item = (AudioItem)adapter.getItem(position);
        }
        if (item == null) {
            return;
        }

        // Nothing plays without a bound service. The service gets this list first, and the play
        // intent names the index to start.
        if (null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);

            startService(intent);

            // Setting titleView to null makes refreshPlayerUi's title check pass, so the service's
            // now playing text replaces the old title.
            titleView = null;

            // If the connection has not arrived yet, the play intent is also used to bind, and
            // onServiceConnected refreshes the UI. Otherwise the UI is refreshed now.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Menu items carry the track position as their item id and the action as their group id.
        // An id of -1 is not a track row.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Setting a sound needs the system write-settings permission first. Without it, the
            // user is sent to the settings screen and the request continues in onActivityResult.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        showRingtonePermissionRequest(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        showRingtonePermissionRequest(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        showRingtonePermissionRequest(3, position);
                    }
                }
                break;
            }
            // Shares the same text that buildNowPlayingText makes for the selected track, falling
            // back to the station name. A missing item or playlist shows an error toast instead.
            case 4: {
                Intent intent = null;
                if (shareMenuEnabled) {
                    String text;
                    if (null != playlist) {
                        AudioItem audioItem =
                            playlist.getItem(position);
                        if (null != audioItem) {
                            text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                    StationNames.
                                        getName(this, defaultArtResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT,
                                            text);
                        } else {
                            Toast.
                                makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Stores the track and shows the progress dialog. onPrepareDialog then starts the
            // fetch for pendingItem.
            case 6: {
                if (null != playlist) {
                    AudioItem audioItem =
                        playlist.getItem(position);
                    if (null != audioItem) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS_TRACK_INFO);
                    }
                }
                break;
            }
            // Downloads a cacheable, non-live track and hands the cache service a PendingIntent
            // that starts playback when the download is complete.
            case 11: {
                // Download the selected item and play it when done
                if (null != playlist) {
                    AudioItem selectedItem =
                        playlist.getItem(position);
                    if (null != selectedItem && selectedItem.isCacheable()
                            && !selectedItem.trackType.isLiveStream()) {
                        // Each PendingIntent takes its own request code from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist selectedList = playlist;
                        String selectedTitle = selectedItem.title;
                        // The play intent names the track index, player type 0, the playlist id,
                        // the manager prefix and the title. These let the service find the track
                        // without this activity.
                        Intent playIntent = new Intent(
                                    "com.mivorio.dev731714.app796868.audio.action.PLAY",
                                    null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
                                    position);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE",
                                    0);
                        if (selectedList != null) {
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID",
                                    selectedList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio622027_PlaylistManager.getPrefix());
                        if (selectedTitle != null &&
                                    !selectedTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE",
                                    selectedTitle);
                        }
                        // A second PendingIntent lets the service ask the manager to load the
                        // saved playlist.
                        Intent playlistIntent = Audio622027_PlaylistManager.createLoadIntent(this,
                                    "Audio622027_playlist.json");
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                    this,
                                    RequestCodes.next(),
                                    playlistIntent, 0));
                        PendingIntent pendingPlayIntent =
                            PendingIntent.getService(
                                this, requestCode, playIntent, 0);

                        if (null != pendingPlayIntent) {
                            // A bound cache service downloads directly. Otherwise a DOWNLOAD
                            // intent carrying the same autoplay PendingIntent starts the service.
                            if (null != cacheService) {
                                cacheService.download(
                                    selectedItem.uri,
                                    false, true,
                                    pendingPlayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI",
                                    selectedItem.uri);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY",
                                    true);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT",
                                    pendingPlayIntent);

                                startService(intent);
                            }

                            getEventAction();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download without autoplay, either through the bound service or through a
            // DOWNLOAD intent with AUTOPLAY set to false.
            case 12: {
                if (null != playlist) {
                    AudioItem selectedItem =
                        playlist.getItem(position);
                    if (null != selectedItem && selectedItem.isCacheable()
                            && !selectedItem.trackType.isLiveStream()) {
                        if (null == cacheService) {
                            Intent cacheIntent = new Intent(
                                "com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                            cacheIntent.putExtra(
                                "com.mivorio.dev731714.app796868.extra.FROM_URI",
                                selectedItem.uri);
                            cacheIntent.putExtra(
                                "com.mivorio.dev731714.app796868.extra.AUTOPLAY",
                                false);
                            startService(cacheIntent);
                        } else {
                            cacheService.queueDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs a bound cache service, and nothing happens without one.
                if (null != playlist && null != cacheService) {
                    AudioItem selectedItem =
                        playlist.getItem(position);
                    if (null != selectedItem) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            // Both groups play the track, the same as a tap on its row.
            case 14:
            case 15: {
                playTrack(position);
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only on the service's current track, and only when the
                // service is on this list.
                if (null != audioService && null != playlist
                        && playlist.hasSameId(audioService.getPlaylist())
                        && playlist.isCurrent(position)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(
                        audioService.getPauseAction(),  null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if (null != audioService && null != playlist
                        && playlist.hasSameId(audioService.getPlaylist())
                        && playlist.isCurrent(position)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                // A current track is sought back to 0 in the service. Any other track only has its
                // saved playback position set to 0 in the cache. The rows are redrawn if either
                // happened.
                boolean reset = false;
                if (null != audioService && null != playlist) {
                    if (playlist.hasSameId(audioService.getPlaylist()) &&
                            playlist.isCurrent(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (null != cacheService) {
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        }
                        reset = true;
                    } else if (null != cacheService) {
                        cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19: {
                if (null != playlist) {
                    AudioItem selectedItem =
                        playlist.getItem(position);
                    if (null != selectedItem) {
                        if (null == cacheService) {
                            Intent intent = new Intent(
                                "com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                // Groups not handled here go to the base class, and handled ones always report
                // true.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the request, then offers the system write-settings screen for this package. The
     * screen's result returns with request code REQUEST_CHANGE_SETTINGS, and onActivityResult
     * resumes from the stored values.
     */
    private void showRingtonePermissionRequest(int type, int position) {
        pendingPermissionType = type;
        pendingTrackIndex = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system settings screen, while any other button or
                                // dismissal clears the pending values.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                                startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // No menu is built for an index the playlist does not hold.
        if (null == playlist || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        // Only a real item gets its title as the header and a track info entry in group 6.
        if (null != item) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with a phone service. The item id of every
        // entry is the row position, which onContextItemSelected reads back.
        if (ringtoneMenuEnabled && isPhoneAvailable()) {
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

    private void refreshList() {
        // Nothing can be shown before onCreate has found the recycler.
        if (null == recyclerView) {
            return;
        }

        // The adapter is created once and reused afterwards, with only its playlist swapped.
        if (null == recyclerView.getAdapter()) {
            PlaylistAdapter adapter =
                new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio622027);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        startCacheSync();
        restoreListPosition();

        // Autoplay follows the same rule as onServiceConnected: the service must be stopped, or
        // paused on a different list. An explicit index is cleared after one attempt.
        if (null != playlist && null != audioService) {
            if (autoPlayIndex >= 0) {
                boolean sameList = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !sameList)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // With no pending autoplay it returns early. autoPlayPending is then already
                // false.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Brings the control bar in line with the service. When the service is not on this list,
     * everything is reset to the idle state and the no_track placeholder is shown.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (null == audioService || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                hideBlinker();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Only a prepared service has a duration and a position to show, and an unprepared
                // one just gets its progress reset.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    String nowPlaying = null;
                    // The service's title replaces what is shown only when the view is not cached,
                    // nothing has been shown yet, or the placeholder is shown. An error message
                    // stays until one of these holds.
                    if (null == titleView ||
                            null == statusText ||
                            statusText.equals(
                                getString(R.string.no_track))) {
                        nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }
                    int elapsedMillisecs = audioService.getCurrentPosition();
                    String time;
                    if (elapsedMillisecs != -1) {
                        seekBar.setProgress(elapsedMillisecs);
                        time = TimeFormatter.
                            format(elapsedMillisecs);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    // A duration of -1 leaves the total time at "0:00".
                    int totalMillisecs = audioService.getDuration();
                    time = "0:00";
                    if (totalMillisecs != -1) {
                        time = TimeFormatter.
                            format(totalMillisecs);
                    }
                    setTotalTime(time);
                    // Starts the once-per-second progress chain while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(
                            progressRunnable, 1000);
                    }
                } else {

                    seekBar.setProgress(0);
                }

                // The listener is set again on each refresh. Only drags by the user seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (null != audioService) {
                                // Seeking reaches the service only when it is on this list, but
                                // the time label follows the drag either way.
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                String time = TimeFormatter.format(progress);
                                setCurrentTime(time);
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing on this list, and the play button shows
        // otherwise. For example, playing true with the service on another list still shows play.
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    // Hands the loaded playlist to the service, keeping the current track selected
    private void processServicePlaylist(Playlist list) {
        if (null == audioService || null == list) {
            return;
        }
        Playlist service = audioService.getPlaylist();
        if (null != service) {
            // When the service already has a list, the current index of the incoming list is
            // aligned to the service's track.
            Playlist.verify();
            // The index is repaired only when the service's list does not match this activity's
            // playlist field. Both callers pass that same field as list. A list that is not
            // hasSameId with the service's list returns here and is never handed to the service.
            if (!service.isEqualTo(playlist)) {
                if (!service.hasSameId(list)) {
                    return;
                }
                // The service's index is trusted only if it still points at the track the service
                // reports. Otherwise the track is found in list by equality, then by uri. If the
                // service reports no track, the index becomes -1.
                int index = service.getCurrentIndex();
                // If the current index is no longer
                // the selected track, update it
                if (index == -1 ||
                    !AudioItem.areSame(
                        service.getItem(index),
                    audioService.getCurrentItem())) {
                    AudioItem audioItem =
                        audioService.getCurrentItem();
                    if (null != audioItem) {
                        index = list.indexOf(audioItem);
                        if (index == -1) {
                            index = list.indexOfUri(
                                audioItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // But make sure it's valid
                if (list.isValidIndex(index)) {
                    list.setCurrentIndex(index);
                }
            }
            // The list records the service's playback state so the rows can show it.
            list.playerState =
                audioService.getPlaybackState();
        }
        // The list is handed over even when the service had none.
        audioService.setPlaylist(list);
        audioService.playerType = 0;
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

    private void restoreListPosition() {
        // The saved first visible row is restored, with 0 as the default, so a new list opens
        // where the user left it.
        int index = 0;

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (null != settings) {
            index = settings.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (null == layoutManager) {
            return;
        }

        // The first fully visible row is stored. If no row is fully visible, -1 is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();
            if (null != editor) {
                editor.putInt("listIndex", index);
                // The player state name and current track are stored under their own keys in the
                // same preferences.
                if (null != playlist) {
                    String state = playlist.playerState.name();
                    editor.putString("playerState", state);
                    index = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", index);
                }
                editor.commit();
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference comes first. readShuffleMode returns null only when no preferences
        // are available, since a missing key already gives SEQUENTIAL, so the playlist, the
        // service and then SEQUENTIAL are only fallbacks.
        Playlist.ShuffleMode mode = readShuffleMode();
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else if (null != audioService) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the later checks against
        // no_track see what was meant to be shown.
        statusText = title;

        if (null == titleView) {
            titleView = (TextView)
                findViewById(R.id.track_title);
        }
        if (null != titleView) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        // The view is cached after the first lookup.
        if (null == currentTimeView) {
            currentTimeView = (TextView)
                findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        // The view is cached after the first lookup.
        if (null == totalTimeView) {
            totalTimeView = (TextView)
               findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(time);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same order as getShuffleMode: the stored mode first, with OFF as the missing-key
        // default, then the playlist, then the service.
        Playlist.RepeatMode mode = readRepeatMode();
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.repeatMode;
            } else if (null != audioService) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private void setRingtone(final int position, final int ringtoneType) {
        // Each failure shows its own toast and returns. The checks are external storage, a valid
        // track, a non-live track, and a phone service for the ringtone type.
        if (!isExternalStorageMounted()) {
            String ringtoneLabel = getRingtoneLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneLabel), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist list = playlist;
        AudioItem item = null;
        if (null != list) {
            item = list.isValidIndex(position) ? list.getItem(position) : null;
            if (null != item) {
                if (item.trackType.isLiveStream()) {
                    String ringtoneLabel = getRingtoneLabel(ringtoneType);
                    Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream, ringtoneLabel), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isPhoneAvailable() &&
                    ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The ringtone service receives the item, the playlist folder and the
                // RingtoneManager type, and does the actual work.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", list.folder);
                intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Reached when the index is not valid or the playlist has no item there.
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Before Android M, write-settings access is always granted, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private String getRingtoneLabel(int ringtoneType) {
        // Only the three RingtoneManager types have labels, and any other value throws
        // IllegalArgumentException.
        int labelId = -1;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts as mounted, so read-only media reports false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available. Only PHONE_TYPE_NONE reports no phone.
        boolean phoneSvcAvailable = (null == tm ||
            tm.getPhoneType() !=
        TelephonyManager.PHONE_TYPE_NONE);

        return phoneSvcAvailable;
    }

    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            // A missing key gives OFF. A stored name that is not a RepeatMode constant makes
            // Enum.valueOf throw IllegalArgumentException.
            String strRepeat =
                prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(strRepeat);
        } else {
            return null;
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imIv =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (null == imIv) {
            return;
        }

        // OFF shows the plain repeat icon in the inactive color, ALL_TRACKS the same icon in the
        // active color, and ONE_TRACK the repeat-one icon in the active color.
        switch (repeatMode) {
            case OFF:
                imIv.setImageDrawable(getResources().
                    getDrawable(R.drawable.
                        ic_repeat_black_24dp));
                imIv.setColorFilter(indicatorColor,
                    PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imIv.setImageDrawable(getResources().
                    getDrawable(R.drawable.
                            ic_repeat_black_24dp));
                imIv.setColorFilter(
                        ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                imIv.setColorFilter(iconColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imIv.setImageDrawable(getResources().
                        getDrawable(R.drawable.
                        ic_repeat_one_black_24dp));
                imIv.setColorFilter(iconColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            default:
                imIv.setImageDrawable(getResources().
                    getDrawable(R.drawable.
                        ic_repeat_black_24dp));
                imIv.setColorFilter(indicatorColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to this list, updates the icon, and stores the mode in
     * preferences so getRepeatMode returns it from then on. A non-empty message is shown as a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }

        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor =
                prefs.edit();
            if (null != editor) {
                editor.
                    putString("REPEAT_MODE",
                              repeatMode.name());
                editor.commit();
            }
        }

        if (null != msg && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void hideBlinker() {
        if (null != blinker && null != currentTimeView) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private Playlist.ShuffleMode readShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            // A missing key gives SEQUENTIAL. As with repeat, an unknown stored name makes valueOf
            // throw.
            String mode =
                prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(mode);
        } else {
            return null;
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageView imIv =
            (ImageView)findViewById(R.id.indicator_shuffle);
        if (null == imIv) {
            return;
        }

        // SHUFFLE only retints the current drawable in the active color, and the other modes set
        // the shuffle drawable in the inactive color.
        switch (playlistMode) {
            case SEQUENTIAL:
                imIv.setImageDrawable(getResources().
                    getDrawable(R.drawable.
                        ic_shuffle_black_24dp));
                imIv.setColorFilter(indicatorColor,
                    PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imIv.setColorFilter(iconColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            default:
                imIv.setImageDrawable(getResources().
                    getDrawable(R.drawable.
                        ic_shuffle_black_24dp));
                imIv.setColorFilter(indicatorColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode playlistMode,
                                String msg) {
        // Choosing SHUFFLE reorders this list right away through shuffle().
        if (null != playlist) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = playlistMode;
            // The service's list is shuffled too, unless it is the very instance just shuffled.
            // For example, after onServiceConnected has adopted the service's list, the two are
            // one object, and shuffling it twice is avoided.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE &&
                (null == playlist ? true :
                !servicePlaylist.isSameInstance(playlist))
                ) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(playlistMode);

        // The mode is stored under PLAYLIST_MODE, which readShuffleMode reads back first.
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor =
                prefs.edit();
            if (null != editor) {
                editor.putString(
                    "PLAYLIST_MODE",
                    playlistMode.name());
                editor.commit();
            }
        }

        if (null != msg && msg.length() > 0) {
            showToast(msg);
        }
    }

    private SharedPreferences getPrefs()
    {
        // The repeat and shuffle modes live in this named file. The list position uses the
        // activity's own preferences through getPreferences.
        return getSharedPreferences(
            "com.mivorio.dev731714.app796868.AudioActivity",
                        MODE_PRIVATE);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState (Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // A fetch in progress is saved so the recreated activity knows to reload.
        AudioItem item = pendingItem;
        if (null != item) {
            savedState.putParcelable("GettingTrackInfo", item);
        }

        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the dialog only while it is showing, otherwise the last
        // stored offset is kept.
        if (trackInfoShowing && null != trackInfoView) {
            View scrollViewHolder = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollViewHolder) {
                trackInfoScrollY = scrollViewHolder.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady",
            progressPending);
        // These flags restore the refresh action, its progress and the load path after recreation.
        savedState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout the base class installs, which must contain the recycler and the
        // control bar stub.
        setContentView(R.layout.audio_main);
    }

    /**
     * These views are cached after their first lookup. onStop sets titleView and seekBar to null
     * so that they are looked up again.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    @Override
    public void onClick(View view)
    {
        Intent intent = null;
        // A null view has no id to act on.
        if (null == view) {
            return;
        }

        switch (view.getId()) {
            case R.id.next:
                // When the service is on this list, next and previous are sent to it. Otherwise
                // only this list's index moves and the rows are redrawn, without starting
                // playback.
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(
                        audioService.getNextAction(),  null,
                        this, audioService.getClass());
                    startService(intent);
                } else {
                    if (null != playlist) {
                        playlist.next(Playlist.AdvanceTrigger.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.prev:
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(
                        audioService.getPreviousAction(),  null,
                        this, audioService.getClass());
                    startService(intent);
                } else {
                    if (null != playlist) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.play:
                // Play gives the service this list and starts at its current index, or at 0
                // without a list.
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventAction();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (null != audioService) {
                    intent = new Intent(
                        audioService.getPauseAction(),  null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (null != audioService) {
                    intent = new Intent(
                        audioService.getStopAction(),  null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.indicator_shuffle:
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and a toast confirms
                // the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and a toast
                // names each step.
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
                break;
        }
    }

    /**
     * Handles the cache service's STATUS_CHANGE, DOWNLOADED, DELETED and LOADED broadcasts while
     * the activity is started.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file's records are checked against the files on disk; any other
            // change redraws the rows' cache state.
            if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            } else if (null != recyclerView && null != recyclerView.getAdapter()) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (null != cacheTask) {
            // Cancelling with interruption ends the old task at its next isCancelled check, and
            // its onPostExecute then skips the redraw.
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reads the activity through this field, so it must be set before execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Created with the activity, so its posts run on the UI thread. Fetch callbacks use it to show
     * dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Creates the managed dialogs once per id. The progress dialog is removed after each fetch, so
     * the next request creates a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        android.support.v7.app.AlertDialog.Builder dlgBuilder = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory =
                    LayoutInflater.from(this);
                final View view = factory.inflate(
                    R.layout.audio_track_info, null);
                // The view is stored so that onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = view;
                dlgBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView);
                // Both OK and cancel clear trackInfoShowing, so a recreated activity does not show
                // the dialog again.
                dlgBuilder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            trackInfoShowing = false;
                        }
                    });
                dlgBuilder.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            trackInfoShowing = false;
                        }
                    });

                dlg = dlgBuilder.create();
                break;
            case DIALOG_PROGRESS_TRACK_INFO:
                dlg = new ProgressDialog(this);
                ((ProgressDialog)dlg).setMessage(
                    getString(
                        R.string.getting_track_info));
                ((ProgressDialog)dlg).setIndeterminate(true);
                dlg.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the progress dialog stops the fetch and forgets the item.
                            // With no task running, the dialog is simply dismissed.
                            if (null != infoTask) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                            }
                        }
                    });
                break;
            default:
		        dlg = super.onCreateDialog(id);
		        break;
        }

        return dlg;
    }

    /**
     * Runs before each showDialog. The info dialog is filled from the stored fields, and the
     * progress dialog starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The dialog is filled only while it is meant to be showing and its view exists.
                if (trackInfoShowing && null != trackInfoView) {
                    final View view = trackInfoView;
                    TextView textView;
                    textView = (TextView)view.findViewById(R.id.title_text);
                    if (null != textView) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        textView.setText(
                            null != trackInfoTitle &&
                            trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                    }

                    View headingsView;
                    View linesView;
                    headingsView = view.findViewById(R.id.artist_heading);
                    linesView = view.findViewById(R.id.artist_line);
                    textView = (TextView)view.findViewById(R.id.artist_text);
                    // Each optional section shows its heading, divider and text only when its
                    // value is non-empty, and all three are hidden otherwise.
                    if (null != trackInfoArtist &&
                            trackInfoArtist.length() > 0) {
                        if (null != headingsView) {
                            headingsView.setVisibility(View.VISIBLE);
                        }
                        if (null != linesView) {
                            linesView.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != headingsView) {
                           headingsView.setVisibility(View.GONE);
                        }
                        if (null != linesView) {
                            linesView.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingsView = view.findViewById(R.id.album_heading);
                    linesView = view.findViewById(R.id.album_line);
                    textView = (TextView)view.findViewById(R.id.album_text);
                    if (null != trackInfoAlbum &&
                            trackInfoAlbum.length() > 0) {
                        if (null != headingsView) {
                            headingsView.setVisibility(View.VISIBLE);
                        }
                        if (null != linesView) {
                            linesView.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != headingsView) {
                            headingsView.setVisibility(View.GONE);
                        }
                        if (null != linesView) {
                            linesView.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingsView = view.findViewById(R.id.year_heading);
                    linesView = view.findViewById(R.id.year_line);
                    textView = (TextView)view.findViewById(R.id.year_text);
                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != headingsView) {
                            headingsView.setVisibility(View.VISIBLE);
                        }
                        if (null != linesView) {
                            linesView.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                           textView.setText(trackInfoYear);
                           textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != headingsView) {
                            headingsView.setVisibility(View.GONE);
                        }
                        if (null != linesView) {
                            linesView.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingsView = view.findViewById(R.id.shoutcast_heading);
                    linesView = view.findViewById(R.id.shoutcast_line);
                    textView = (TextView)view.findViewById(R.id.shoutcast_text);
                    if (null != trackInfoShoutcast &&
                            trackInfoShoutcast.length() > 0) {
                        if (null != headingsView) {
                            headingsView.setVisibility(View.VISIBLE);
                        }
                        if (null != linesView) {
                            linesView.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != headingsView) {
                            headingsView.setVisibility(View.GONE);
                        }
                        if (null != linesView) {
                            linesView.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingsView = view.findViewById(R.id.description_heading);
                    linesView = view.findViewById(R.id.description_line);
                    textView = (TextView)view.findViewById(R.id.description_text);
                    if (null != trackInfoDescription &&
                        trackInfoDescription.length() > 0) {
                        if (null != headingsView) {
                            headingsView.setVisibility(View.VISIBLE);
                        }
                        if (null != linesView) {
                            linesView.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)view.
                                findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                // The saved offset is applied after layout through post, since the
                                // scroll view cannot scroll before its content is measured.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != headingsView) {
                            headingsView.setVisibility(View.GONE);
                        }
                        if (null != linesView) {
                            linesView.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS_TRACK_INFO:
                // A live stream uses the Shoutcast task, an asset uses AssetInfoTask on its file
                // descriptor, and any other track uses StreamInfoTask. The info dialog replaces
                // the progress dialog in each case.
                final AudioItem item = pendingItem;
                if (null != item) {
                    if (item.trackType.isLiveStream()) {
                        // A stream whose last fetch gave nothing shows empty info at once instead
                        // of asking again.
                        if (!isNewHtml(item.uri)) {
                            showTrackInfoPost(item,
                                StreamMetadata.empty());
                            return;
                        }
                        pendingItem = item;
                        ShoutcastInfoTask task =
                            new ShoutcastInfoTask(new TrackInfoListener() {
                                @Override
                                public void onTrackInfoUpdated(StreamMetadata info) {
                                    // An empty result is remembered in lastBadHtml, so the next
                                    // request for this stream skips the fetch.
                                    if (null == info || info == StreamMetadata.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfoPost(item, info);
                                }
                            });
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoUpdated(final StreamMetadata info) {
                                // The listener clears the in-flight state, then does all dialog
                                // work through the UI handler.
                                infoTask = null;
                                pendingItem = null;
                                if (null != uiHandler) {
                                    // Show results
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                            if (null != info) {
                                                // A result with no title keeps the playlist title.
                                                // Artist, album and year come from the metadata as
                                                // they are.
                                                trackInfoTitle = null != info.title && info.title.length() > 0 ?
                                                        info.title : item.title;
                                                trackInfoArtist = info.artist;
                                                trackInfoAlbum = info.album;
                                                trackInfoYear = info.year;
                                            } else {
                                                trackInfoTitle = item.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                            }
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            trackInfoShowing = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String srcPath = item.uri;
                                // The asset path is prefixed with the playlist folder when there
                                // is one. For example, folder "music" and uri "a.mp3" open
                                // "music/a.mp3".
                                String folder = null != playlist ? playlist.folder : null;
                                if(folder != null && !"".equals(folder)) {
                                    srcPath = folder + "/" + srcPath;
                                }
                                AssetFileDescriptor afd = this.
                                    getAssets().openFd(srcPath);
                                task.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the dialog still appears with
                                // empty metadata, showing the title and description.
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (null != uiHandler) {
                                    // Show results
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                            showTrackInfo(item, StreamMetadata.empty());
                                            trackInfoScrollY = 0;
                                            trackInfoShowing = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, such as a progress dialog restored without one, the
                    // dialog is only removed.
                    if (null != uiHandler) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads are set up again in the same container used in onCreate.
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();

        // The position is saved each time the activity leaves the foreground, and
        // restoreListPosition reads it back.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types that setRingtoneWithPermission passed. A
        // grant sets that sound for the stored track, and a denial does nothing.
        switch (requestCode) {
            case Audio622027.REQUEST_MANAGE_RINGTONE_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case Audio622027.REQUEST_MANAGE_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case Audio622027.REQUEST_MANAGE_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The stored request is cleared whatever the outcome.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if writing is now allowed and a request is
        // stored, it continues to the storage permission step. If not, the request is dropped.
        if (requestCode == Audio622027.REQUEST_CHANGE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 &&
                        pendingTrackIndex != -1) {
                    setRingtoneWithPermission(
                        pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are reloaded. An expanded list is expanded again, and a saved one
        // is loaded with the one-day limit.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status =
                Audio622027_PlaylistManager.
                    getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long refreshDelay = 86400000L;	// Refresh once per day
                loadPlaylist(refreshDelay);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playback mode is read from the podcast preferences each time the activity starts.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // The player service is bound only once per start. serviceBinding keeps a second start
        // from binding again before the connection arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if it is not already registered, with the same actions
        // its onReceive compares.
        if (null == audioReceiver) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver) {
                broadcastManager.
                    registerReceiver(audioReceiver, filter);
            }
        }

        if (null == ringtoneReceiver) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                broadcastManager.
                    registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (null == playlistReceiver) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev731714.app796868.Audio622027.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622027.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622027.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.
                    registerReceiver(playlistReceiver, filter);
            }
        }

        // bind to the cache service
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind leaves it false and onStop
            // skips the unbind.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (null == cacheReceiver) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // The control bar is reset now and updated again once the player service connects.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio622027_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled so it stops touching the cache service after the unbind.
        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still in progress. Both flags are cleared so that onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (null != audioReceiver) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (null != cacheReceiver) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again, and any refresh
        // progress is ended.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled before the activity goes away, and the item is
        // forgotten.
        if (null != infoTask) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        // The blinker is stopped so it does not keep running after the activity is destroyed.
        blinker.stop();
        super.onDestroy();
    }

    /**
     * The result code for the write-settings screen, kept apart from the permission codes 1 to 3.
     */
    private static final int REQUEST_CHANGE_SETTINGS = 50;
    /**
     * These equal the sound types 1 to 3 that setRingtoneWithPermission passes as its request
     * code.
     */
    private static final int REQUEST_MANAGE_RINGTONE_SOUND = 1;
    private static final int REQUEST_MANAGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_MANAGE_ALARM_SOUND = 3;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_TRACK_INFO = 3;
}
