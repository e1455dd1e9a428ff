/*
 * Shows an audio playlist as a list with transport controls, and keeps it in step with a bound
 * playback service and a bound download-cache service through their binders and local broadcasts.
 * The playlist is either built straight from the track resource arrays or, when those arrays make
 * it expandable, loaded, expanded and saved through the playlist manager service. That service's
 * broadcasts replace the playlist field, pass the list to the playback service through
 * syncServicePlaylist and rebind it to the adapter. The playlist, audioService and cacheService
 * fields are shared by UI callbacks, service connections, receivers and the background
 * CacheSyncTask. onStart binds both services and registers the receivers, and onStop unregisters
 * and unbinds them. A requested auto-play runs once, from whichever of onServiceConnected or
 * refreshAdapter first finds both a playlist and a playback service.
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

import com.mivorio.dev731714.app796868.AudioService.PlaybackState;
import com.mivorio.dev731714.app796868.Playlist.RepeatMode;
import com.mivorio.dev731714.app796868.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport and mode buttons wired in onCreate. It
 * also receives row taps and context-menu requests from the PlaylistAdapter it creates in
 * refreshAdapter, passing itself for both roles.
 */
public class Audio622375 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances and used only by isParentReachable, which checks against the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Builds share text of the form "title (artist, album, year)", leaving out any part that is
     * null or empty, and appends the uri for remote items. For example, title "Song", no artist,
     * album "A" and year "1999" gives "Song (A, 1999)"; a remote item titled "Song" with no other
     * tags and uri u gives "Song u". With no title the uri alone is used. The result is wrapped in
     * the listening_to string, or is "" when there is nothing to say.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is opened only when at least one of artist, album or year is
                // present, so a bare title stays without empty brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    // Artist leads when present and album and year follow it after commas; without
                    // an artist the album leads; the year alone is the last case.
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items also carry their address, separated by one space only when some
                // text is already present.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                text = title;
            } else {
                // Without a title the uri stands alone, and no tags are consulted even if they
                // exist.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // An empty result stays empty instead of being formatted, so callers can test length 0 and
        // fall back to the station name from StationNames.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Index handed to StationNames.getName for the fallback share text; it starts at -1.
     */
    int dialogIndex = -1;
    /**
     * Sound request type (1 ringtone, 2 notification, 3 alarm) waiting on a permission dialog or
     * result; -1 means no request is pending. It doubles as the request code for the storage
     * permission.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist row the pending sound request applies to, read back by onRequestPermissionsResult
     * and onActivityResult; -1 means none.
     */
    private int pendingRequestSlot = -1;
    /**
     * Reconciles the cache service's record of each playlist track with the cached files on disk
     * and, when the playback service is bound, with the track it is playing. It runs off the UI
     * thread and returns whether any record changed, so onPostExecute redraws the rows only then.
     * startCacheSync sets owner before execute and cancels any earlier run.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio622375 owner;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Takes the owner's current playlist reference once, so the loop walks this list even
            // if the receiver swaps in another one meanwhile.
            Playlist playlist = this.owner.playlist;
            boolean changed = false;
            // Nothing is checked until both the playlist and the cache service exist;
            // refreshAdapter, the cache connection and the cache LOADED broadcast each start a new
            // sync, so whichever arrives last triggers a full pass.
            if (playlist != null && this.owner.cacheService != null) {
                // Read once per run: storageAvailable decides whether a recorded file can count as
                // present, downloadAllowed whether queued items are handed back to the downloader.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isDownloaderEnabled();
                AudioService playerService = this.owner.audioService;
                if (playerService != null) {
                    // When the service plays another list, the empty item stands in for the
                    // current track, so isSameTrack makes no row current and play states on this
                    // list are reset to STOPPED.
                    boolean isCurrentList = playlist.hasSameId(playerService.getPlaylist());
                    AudioItem currentTrack = isCurrentList ? playerService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop also checks isCancelled on each row, so a newer sync started by
                    // startCacheSync stops this one between rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameTrack(currentTrack);
                            if (this.owner.cacheService.containsItem(audioUrl)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(audioUrl);
                                // A record marked downloaded whose file is gone, or whose storage
                                // is disabled, is demoted to not completed, so the row stops
                                // offering the cached copy.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && this.owner.cachedFileExists(cacheItem.fileName))) {
                                        this.owner.cacheService.setCompleted(audioUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.cacheService.setCompleted(audioUrl, true);
                                    } else {
                                        this.owner.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks are queued again only when downloads are enabled
                                // and the item is cacheable and not a live stream; live streams
                                // never reach the downloader from here.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        this.owner.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentList || !isCurrentTrack)) {
                                    this.owner.cacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other player
                            // state the continue leaves the record untouched and changed unset.
                            if (isCurrentList && isCurrentTrack) {
                                CacheItem.CacheState playState;
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!playerService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                this.owner.cacheService.setStatus(audioUrl, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the file checks run; play states are
                    // left as they are, since there is no current track to compare with.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            if (this.owner.cacheService.containsItem(audioUrl)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(audioUrl);
                                if (cacheItem.downloaded) {
                                    // A completed record whose file is still present needs no
                                    // change, so continue skips setting changed.
                                    if (storageAvailable && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.cacheService.setCompleted(audioUrl, false);
                                } else {
                                    // Records neither completed nor in state DOWNLOADED are not
                                    // touched in this branch.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.cacheService.setCompleted(audioUrl, true);
                                    } else {
                                        this.owner.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.cacheService;
            }
            // Boxed into a Boolean for onPostExecute; true if any record was rewritten.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // onPostExecute runs on the UI thread; a cancelled run or a run with no changes leaves
            // the list as drawn.
            Boolean result = (Boolean) o;
            if (!isCancelled() && result && this.owner.playlistView != null) {
                RecyclerView.Adapter adapter = this.owner.playlistView.getAdapter();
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
     * Records the request, then needs WRITE_EXTERNAL_STORAGE before setRingtone runs. Without it,
     * a rationale dialog or a direct request is made with requestType as the request code, and
     * onRequestPermissionsResult finishes the job from the stored row. With the permission already
     * granted, the request is carried out at once and the pending fields are cleared.
     */
    private void handleSoundPermission(int requestType, int rowIndex) {
        pendingRequestType = requestType;
        pendingRequestSlot = rowIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is DialogInterface.BUTTON_NEGATIVE (-2) or BUTTON_POSITIVE (-1);
                        // only the positive button keeps the pending fields, because the
                        // permission result reads pendingRequestSlot.
                        switch (which) {
                            case -2:
                                pendingRequestType = -1;
                                pendingRequestSlot = -1;
                                return;
                            case -1:
                                // The stored type becomes the request code, so a result of 1, 2 or
                                // 3 maps back to the sound that was asked for.
                                ActivityCompat.requestPermissions(Audio622375.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                return;
                            default:
                                pendingRequestType = -1;
                                pendingRequestSlot = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestSlot = -1;
                    }
                });
            } else {
                // When no rationale is due the system dialog is asked for directly with the same
                // request code scheme.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
            return;
        }
        // Request types 1, 2 and 3 become sound types 1, 2 and 4, the values setRingtone and
        // ringtoneTypeName accept; 3 becomes 4 for the alarm sound.
        switch (requestType) {
            case 1:
                setRingtone(rowIndex, 1);
                break;
            case 2:
                setRingtone(rowIndex, 2);
                break;
            case 3:
                setRingtone(rowIndex, 4);
                break;
            default:
                break;
        }
        // Clears the request after carrying it out, so a later permission result or settings
        // return does not repeat it.
        pendingRequestType = -1;
        pendingRequestSlot = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMilliseconds. The answer comes back as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist. Callers pass 0 or
     * 86400000 ms, which is 24 hours.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622375.PlaylistManager.action.LOAD", null, this, Audio622375_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622375_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Running track-info fetch; cancelled by the progress dialog's cancel and in onDestroy, and
     * cleared by each completion path.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated by onCreateDialog for dialog 2, then filled by onPrepareDialog and read for its
     * scroll position by onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Uri of the last live stream whose metadata fetch returned nothing. isNewHtml compares
     * against it so the same stream is not fetched again, and it survives recreation under the
     * bundle key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays make the playlist expandable; then the list goes through the
     * manager service, is saved in onStop and reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch not started from a notification; asks for track 0 to start once
     * playlist and service are both available.
     */
    private boolean autoPlayPending;

    /**
     * Called by the live-stream listener and by the asset fallback. It clears the task and pending
     * item before posting, so a recreation after this point does not restart the fetch. The post
     * puts the dialog switch on the handler's queue, where the progress dialog is removed and the
     * info dialog shown.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast;
                    // A stream's song title is shown under the station title after two line
                    // separators; the status line reads online when status is non-zero.
                    if (streamInfo != null && streamInfo != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + newline + newline + streamInfo.getSongTitle() : audioItem.title;
                        shoutcast = new StringBuilder()
                                .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                                .append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)})).append(newline)
                                .append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamInfo.peakListeners)})).append(newline)
                                .append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamInfo.maxListeners)})).append(newline)
                                .append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamInfo.bitrate)})).toString();
                    } else {
                        trackTitle = audioItem.title;
                        shoutcast = "";
                    }
                    // Live streams carry no tag data, so artist, album and year are blanked to
                    // keep values from an earlier dialog out of this one.
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    // A live stream that returned no metadata is remembered, so the next request
                    // for the same uri goes straight to showTrackInfo with empty metadata instead
                    // of fetching again.
                    if (audioItem.trackType.isLiveStream() && (streamInfo == null || streamInfo == StreamMetadata.empty())) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Item whose info dialog is being prepared: set by context-menu group 6 before showDialog(3),
     * saved in the bundle as "GettingTrackInfo" and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Applies the mode to both the activity's playlist and the service's playlist, then updates
     * the icon, stores the mode under "PLAYLIST_MODE" and shows the message when it is non-empty.
     * Only SHUFFLE reorders; switching to SEQUENTIAL only changes the mode field.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When both fields hold the same Playlist object it has already been shuffled above,
            // so it is not shuffled a second time; with no activity playlist the service's list is
            // always shuffled.
            if (shuffleMode == ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.isSameInstance(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and any other value get the shuffle icon with the inactive tint; SHUFFLE keeps
     * the current drawable and gets the accent color.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.iconTint;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the plain repeat icon. Both
     * active modes use the accent color, while OFF and any other value use the inactive tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through setRepeatMode, and the activity's
     * playlist field is set separately. The choice is stored under "REPEAT_MODE", where
     * currentRepeatMode reads it first.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener serves both buttons, so each caller switches on which; dismissing with
     * back or outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The pause button is shown only when asked and the service holds this playlist; the play
     * button is shown in every other case, so exactly one of the two is visible when both exist.
     * Views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean shouldStartProgress) {
        boolean showPauseButton = shouldStartProgress && this.isPlayingThisList();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPauseButton) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPauseButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when no cache service is bound or the name is null or empty; otherwise the file is
     * looked up in the service's cache directory.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * True for any non-null uri other than the one recorded in lastBadHtml, so a live stream that
     * failed once is not fetched again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * On Android M and later, changing system sounds needs the write-settings grant, which is
     * given on a system screen rather than by a runtime dialog. OK opens that screen for this
     * package with request code 50, and onActivityResult then resumes the stored request through
     * handleSoundPermission.
     */
    private void requestWriteSettingsPermission(int requestType, int rowIndex) {
        pendingRequestType = requestType;
        pendingRequestSlot = rowIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingRequestType = -1;
                        pendingRequestSlot = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                        // Request code 50 is what onActivityResult matches to resume the pending
                        // sound request.
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestType = -1;
                        pendingRequestSlot = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestSlot = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service on the
     * track it is already on. Playlist.verify() runs before every comparison below.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both the service and the new list must exist; the service's current playlist is used to
        // keep its position.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.verify();
                // A service playlist equal to the activity's is replaced without moving its index.
                // One that differs is replaced only when it has the new list's id; a different
                // list stays in the service and nothing more is done.
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.hasSameId(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The old index is kept when its item is still the service's current item;
                    // otherwise the item is searched by identity, then by uri. For example, if the
                    // old list's index 4 no longer holds the playing item X and X is at 6 in the
                    // new list, the new list's current index becomes 6.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 from a failed search fails isValidIndex, so the new list
                    // keeps whatever index it already had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list whenever the service
                // has a playlist, and saveListPosition later stores it by name.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // This also runs when the service has no playlist yet.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * A single Toast is created lazily and reused, so a new message replaces the text of the shown
     * one.
     */
    private Toast toast = null;
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear it, unlike the title view and
     * seek bar.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Passing -1 derives the accent from the toolbar theme's control color, keeping the previous
     * accent when no theme attribute exists; any other value is used as is. iconTint is the
     * theme's inactive color for that accent, or the accent itself without a theme. Playback
     * buttons, title and times get the accent; the shuffle and repeat indicators get the inactive
     * tint until their update methods recolor them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.accentColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, themeId));
            }
        } else {
            this.accentColor = color;
        }
        // iconTint starts as the accent so it has a value even when no toolbar theme is found.
        this.iconTint = this.accentColor;
        int themeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.iconTint = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, themeId), this.accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * index is a playlist row and ringtoneType one of the sound types 1, 2 or 4. Each refusal shows a long toast
     * instead of starting the service.
     */
    private void setRingtone(int index, int ringtoneType) {
        // Refusals are checked in order: no mounted external storage, no playlist, no item at the
        // row, a live stream, and a ringtone request on a device without voice telephony. The
        // first match shows its message and stops.
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                // An invalid row gives null here, which ends in the could-not-get-item toast
                // instead of an exception.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone (type 1) needs a phone; notification and alarm sounds are
                    // allowed on devices without voice telephony.
                    if (!hasVoiceTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist's asset folder and the sound type go to
                    // SetRingtoneService, which reports back through the RINGTONE_SET or ERROR
                    // broadcasts registered in onStart.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Looked up lazily like the other views; the blinker toggles its visibility while paused and
     * stopBlinking makes it visible again.
     */
    private TextView currentTimeView;
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index, hands the playlist to the service and starts it with the
     * row as TRACK_INDEX. The row's item comes from the adapter; without one nothing is started,
     * although the index has already moved. When already bound the UI is refreshed at once;
     * otherwise the service is bound with the same intent and onServiceConnected refreshes it.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            // Auto-resume is switched off before each manual start, as every other start path in
            // this class does.
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updatePlayerUi take the service's now-playing
            // text, because it replaces the title whenever titleView is null.
            this.titleView = null;
            if (this.serviceBound) {
                updatePlayerUi();
                return;
            }
            this.bindRequested = true;
            // bindRequested keeps onStart from binding a second time.
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; every use checks for null
     * first.
     */
    private AudioService audioService;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private int accentColor = -536870913;
    private int iconTint = -536870913;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrack binds again
     * only while it is false.
     */
    private boolean serviceBound = false;
    /**
     * On connect the service is stored, the UI refreshed, and the blinker started if the service
     * is paused on this list. If the service already has a non-empty list with this playlist's id,
     * the activity adopts that instance so both share one object; if the service has none, it is
     * given this one. Any pending auto-play then runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingThisList() && audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play is allowed only when the service is stopped, or paused on a different
                // playlist; reopening the screen while this list is playing or paused does not
                // restart it.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                // An explicit track from the launch intent wins over the track-0 request; both
                // flags are cleared so the start happens once, and refreshAdapter runs the same
                // check when the playlist arrives after the connection.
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
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Holds bindService's return value from onStart; onStop unbinds and clears it only when it is
     * true.
     */
    private boolean cacheBound;
    private PlaylistLoadTask cacheLoader;
    /**
     * On connect the cache service selects "audio_cache.dat" and merges this screen's own
     * "Audio622375_cache.dat" records into it. The adapter gets the service so rows can show cache
     * state, and a fresh sync reconciles the records with disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio622375_cache.dat");

            // the rows show the tracks' cache state
            if ((playlistView != null) && (playlistView.getAdapter() != null)) {
                ((PlaylistAdapter) playlistView.getAdapter()).setCacheService(cacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // With cacheService null, the context-menu cache actions fall back to starting
            // AudioCacheService with intents, and cachedFileExists returns false.
            cacheService = null;
            cacheLoader = null;
        }
    };
    /**
     * Last text passed to setTitleText, kept even when the view is missing. Comparisons against
     * the no_track string decide whether later updates may replace it, and it is saved as
     * "StatusText".
     */
    private String statusText;
    /**
     * trackTitle through trackDescription hold what dialog 2 shows; they are filled by
     * showTrackInfo or the tag listener, saved in the bundle and read by onPrepareDialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the info dialog, reset to 0 for new info and captured in
     * onSaveInstanceState so a recreated dialog scrolls back.
     */
    int trackInfoScrollY;
    /**
     * The options menu keeps the refresh item only while this is true; it is set for expandable
     * playlists and saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Set when progress should show on the refresh item but the menu does not exist yet;
     * onCreateOptionsMenu acts on it. It is saved as "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * True while dialog 2 is meant to be shown; cleared by its OK and cancel, and checked by
     * onPrepareDialog and onSaveInstanceState.
     */
    boolean trackInfoShowing;
    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String analyticsEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Set when bindService is called before a connection arrives, so onStart does not bind twice;
     * onStop unbinds when this or serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * The four menu flags start true and gate the ringtone, notification, alarm and share entries
     * in the context menu and their handlers.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept as an always-shown action or
     * removed.
     */
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blink runnable applies on its next tick; flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * The activity's list; replaced by the service's instance in onServiceConnected, or by the
     * manager's current playlist when the receiver gets LOADED or EXPANDED.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The running cache sync, replaced by startCacheSync and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Accepts only the sound types 1, 2 and 4 and throws IllegalArgumentException for anything
     * else, which is why handleSoundPermission turns request type 3 into 4 before calling
     * setRingtone.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so a later updatePlayerUi or
     * onSaveInstanceState still sees the latest text.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from fetch callbacks run there.
     */
    private final Handler handler = new Handler();
    /**
     * Builds an empty playlist from the "Audio622375/playlist_128" template with the current
     * shuffle and repeat modes and makes it the manager's current playlist. The manager is then
     * asked to fill it from the four track arrays and save the result to the JSON file. Progress
     * shows on the refresh item until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622375.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622375_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.templateName = "Audio622375/playlist_128";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio622375_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622375_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622375_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622375_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622375_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622375_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    private AudioCacheService cacheService;
    /**
     * Creates the adapter on first use or gives the existing one the new playlist, attaches the
     * cache service, starts a cache sync and scrolls to the saved row. If a service is bound it
     * then runs any pending auto-play, using the same rule as onServiceConnected: start only when
     * the service is stopped or paused on another list.
     */
    private void refreshAdapter() {
        if (this.playlistView != null) {
            if (this.playlistView.getAdapter() == null) {
                this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio622375));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            ((PlaylistAdapter) playlistView.getAdapter()).setCacheService(cacheService);
            startCacheSync();
            restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    // The explicit track is consumed whether or not it started, so a later call
                    // does not replay it.
                    this.autoPlayTrack = -1;
                } else if (!this.autoPlayPending) {
                    // With no auto-play request left there is nothing more to do.
                    return;
                } else {
                    boolean samePlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Private preferences file shared by any activity using the same name; it holds the shuffle
     * and repeat modes. List position lives in the per-activity file from getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. savedRepeatMode returns OFF when nothing is stored, so the playlist
     * and service fallbacks are reached only when it returns null, that is when getPrefs gives
     * null.
     */
    private RepeatMode currentRepeatMode() {
        RepeatMode savedRepeatMode = savedRepeatMode();
        if (savedRepeatMode == null) {
            if (this.playlist != null) {
                savedRepeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                savedRepeatMode = this.audioService.getRepeatMode();
            } else {
                savedRepeatMode = RepeatMode.OFF;
            }
        }
        return savedRepeatMode;
    }

    /**
     * Same order as currentRepeatMode: stored value, else playlist, else service, else SEQUENTIAL.
     */
    private ShuffleMode currentShuffleMode() {
        ShuffleMode savedShuffleMode = savedShuffleMode();
        if (savedShuffleMode == null) {
            if (this.playlist != null) {
                savedShuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                savedShuffleMode = this.audioService.getShuffleMode();
            } else {
                savedShuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return savedShuffleMode;
    }

    /**
     * RepeatMode.valueOf throws IllegalArgumentException if the stored text is not a constant
     * name; the default covers only a missing key.
     */
    private RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    /**
     * The shuffle mode is stored under "PLAYLIST_MODE", with SEQUENTIAL when nothing is stored.
     */
    private ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (the manager returns
     * -1), together with the playlist's player state name and current index. Nothing is saved
     * before the layout manager exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is recreated for
     * a configuration change, and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * True when the service holds a playlist with this list's id, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisList() {
        if (this.audioService == null || this.playlist == null) {
            return false;
        }
        return this.playlist.hasSameId(this.audioService.getPlaylist());
    }

    /**
     * Before Android M no separate grant exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * True unless the phone type is PHONE_TYPE_NONE (0); a missing TelephonyManager also counts as
     * telephony.
     */
    private boolean hasVoiceTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED; anything else, including read-only media, blocks
     * setting sounds.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    // Without a menu item yet, remembers to show the progress once the menu is created.
    private void showRefreshItem() {
        boolean pending;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressActive = pending;
    }

    /**
     * Collapses the progress view when the item exists and always clears the pending flag, so the
     * next menu creation does not show progress again.
     */
    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressActive = false;
    }

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on fresh creation; -1
     * means no explicit track.
     */
    private int autoPlayTrack = -1;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Looks up the seek bar again on each call, since onStop clears it. With no service, or a
     * service on another list, everything is reset to the idle state and the rows are redrawn.
     * Otherwise the bar is enabled, the title, position and duration are filled from the prepared
     * player, progress ticks are scheduled while playing, a seek listener is attached and the
     * buttons are matched to the play state.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisList()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            // Before the player is prepared there is no duration or position, so only the progress
            // is reset.
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is filled from the service only when nothing meaningful is shown, so a
                // newer text from a NOW_PLAYING_TEXT_CHANGED broadcast is not overwritten.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTitleText(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                // The service reports -1 when it has no position; that shows as 0:00.
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    // Starts the once-a-second tick carried on by progressRunnable.
                    this.seekBar.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Only user drags seek, and only while the service plays this list; the time text
            // follows the thumb in both cases.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio622375.this.audioService != null) {
                        if (Audio622375.this.isPlayingThisList()) {
                            Audio622375.this.audioService.seekTo(progress);
                        }
                        Audio622375.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Copies the service's position into the bar and time text every 1000 ms, reposting itself
     * only while the service is playing. It stops once playback stops, or once onStop clears the
     * seek bar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Makes the activity's list the manager's current playlist and asks it to write the JSON file;
     * the resulting PLAYLIST_SAVED broadcast needs no handling in the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622375.PlaylistManager.action.SAVE", null, this, Audio622375_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622375_playlist.json");
        Audio622375_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * The blinker may have left the time hidden, so it is made visible again after stopping;
     * nothing happens before the time view has been looked up.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the current time view to make it blink while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio622375.this.currentTimeView != null) {
                TextView timeView;
                int visibility;
                // Alternates VISIBLE and INVISIBLE on each tick, so the paused position flashes.
                if (Audio622375.this.blinkVisible) {
                    timeView = Audio622375.this.currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    timeView = Audio622375.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                timeView.setVisibility(visibility);
                Audio622375.this.blinkVisible = !Audio622375.this.blinkVisible;
            }
        }
    });

    @Override
    public final void onItemClick(int itemAdapterPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (itemAdapterPosition >= 0) {
            playTrack(itemAdapterPosition);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its action as the group id and the row as the item id; onContextItemSelected
     * reads both back. Track info is offered only when the row has an item, and the ringtone entry
     * also needs voice telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int itemAdapterPosition) {
        if (this.playlist != null && this.playlist.isValidIndex(itemAdapterPosition)) {
            AudioItem item = this.playlist.getItem(itemAdapterPosition);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, itemAdapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasVoiceTelephony()) {
                contextMenu.add(1, itemAdapterPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, itemAdapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, itemAdapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, itemAdapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622375_activity_title);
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
     * The parent check uses the shared checker with the "material" key.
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
     * Request code 50 comes from requestWriteSettingsPermission. If the grant is now present, the
     * stored request continues through handleSoundPermission, which may still ask for storage
     * access; otherwise the request is dropped. The super call runs for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingRequestSlot != -1) {
                    handleSoundPermission(this.pendingRequestType, this.pendingRequestSlot);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingRequestSlot = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and starts it at the current index, or 0 without a
     * playlist. Previous and next go through the service when it holds this list; otherwise they
     * only move this list's current index and redraw. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, for example OFF
     * becomes ONE_TRACK with the repeating-current-song toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            RecyclerView.Adapter adapter;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service elsewhere, stepping only moves the highlighted row, so the next
                // Play starts from it.
                if (isPlayingThisList()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisList()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode currentRepeatMode = currentRepeatMode();
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Groups 1 to 4 and 6 come from onCreateContextMenu; the others carry cache and playback
     * actions for a row. An item id of -1 and unknown groups go to the superclass. Every known
     * group reports the event handled even when its guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            AudioItem item;
            switch (menuItem.getGroupId()) {
                case 1:
                    // Sound entries first need the write-settings grant, then storage access, so
                    // both requests carry the same type and row.
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            handleSoundPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleSoundPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleSoundPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    handled = true;
                    break;
                // The share text falls back to the station name when describeNowPlaying returns
                // "".
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(itemId);
                            if (shareItem != null) {
                                String nowPlaying = describeNowPlaying(shareItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, dialogIndex));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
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
                    handled = true;
                    break;
                case 6:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Downloads a track and plays it when done. A play PendingIntent for AudioService
                // carries the row, the playlist id, the manager's action prefix, the title and a
                // nested PendingIntent that reloads the saved playlist. It goes to the bound cache
                // service, or to a started DOWNLOAD intent. Each PendingIntent takes its own code
                // from RequestCodes.next(), so neither matches an earlier one with the same code.
                case 11:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622375_PlaylistManager.actionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio622375_PlaylistManager.createLoadIntent(this, "Audio622375_playlist.json");
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent means the download is not started and an error
                            // toast is shown.
                            if (autoPlayIntent != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(item.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Queues a download without auto-play, through the bound service when there is one
                // and a DOWNLOAD intent otherwise; live streams and non-cacheable items are
                // skipped.
                case 12:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                            if (this.cacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                this.cacheService.queueDownload(item.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                case 15:
                    playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause and stop apply only when the row is the current track of the list the
                // service holds; other rows do nothing.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist())
                            && this.playlist.isCurrent(itemId)) {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    handled = true;
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist())
                            && this.playlist.isCurrent(itemId)) {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    handled = true;
                    break;
                // Rewinds a row: the current track is sought to 0 in the player, and the cache's
                // saved position is set to 0 either way when the cache service is bound; rows are
                // redrawn only if something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                            this.audioService.playerType = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached copy, through the bound service when there is one and a
                // DELETE intent otherwise.
                case 19:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.cacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            } else {
                                this.cacheService.deleteCachedFile(item.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
            return handled;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the control bar, wires the buttons and list, restores the saved dialog and menu
     * state, reads the launch extras and then picks the playlist source. Ads, the display rotation
     * and the theme colors follow.
     */
    @Override
    public void onCreate(Bundle bundle) {
        Intent intent;
        boolean fromNotification;
        boolean fetchingTrackInfo = false;
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio622375_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own id rather than taking the stub's.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (bundle != null) {
            this.trackInfoShowing = bundle.getBoolean("ShowingTrackInfo");
            // The remembered failed stream uri survives recreation, so isNewHtml still skips it.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            // A saved item means a track-info fetch was under way, so the playlist is reloaded
            // with max age 0 below.
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                fetchingTrackInfo = true;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            // Restoring the progress flag lets onCreateOptionsMenu show the refresh progress again
            // after recreation.
            this.progressActive = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            fetchingTrackInfo = false;
        }
        intent = getIntent();
        if (intent != null) {
            // The explicit auto-play track is honored only on fresh creation, so recreation after
            // rotation does not start it again.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A fresh launch from a notification does not auto-play track 0.
        this.autoPlayPending = bundle == null && !fromNotification;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will install the list. Progress shows only while it expands.
        if (Audio622375_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.refreshNeeded = Playlist.isExpandable(this, R.array.Audio622375_track_types, R.array.Audio622375_track_files);
                this.playlistExpandable = this.refreshNeeded;
            }
            if (Audio622375_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            // An expandable playlist is loaded from the saved file, and PLAYLIST_NOT_LOADED falls
            // back to expanding; otherwise the list is built straight from the four arrays and
            // shown at once.
            boolean expandable = Playlist.isExpandable(this, R.array.Audio622375_track_types, R.array.Audio622375_track_files);
            this.playlistExpandable = expandable;
            if (expandable) {
                this.refreshNeeded = true;
                // Max age 0 accepts no saved copy, forcing fresh data while track info is being
                // restored; otherwise a copy up to 24 hours old is accepted.
                loadPlaylist((this.trackInfoShowing || fetchingTrackInfo) ? 0 : 86400000);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.templateName = "Audio622375/playlist_128";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio622375_track_files, R.array.Audio622375_track_titles, R.array.Audio622375_track_descriptions, R.array.Audio622375_track_types);
                resourceBuilder.source = Playlist.Source.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = currentRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog, 3 the indeterminate progress shown while info
     * is fetched. Each is created once per id and filled by onPrepareDialog every time it is
     * shown. removeDialog(3) discards the progress dialog, so the next showDialog(3) builds a new
     * one and starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag, so onSaveInstanceState stops saving
                        // the dialog as open.
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and discards the dialog; with no task
                // running, the dialog is only dismissed by the system.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
     * Share becomes an always-visible action with its icon when enabled and is removed otherwise.
     * The refresh item is kept only for expandable playlists, and progress requested before the
     * menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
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
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                showRefreshItem();
            }
        } else {
            this.refreshItem = null;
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
     * The fetch is cancelled so its listener does not post dialogs to a dead activity; the blinker
     * stops its timer.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        this.blinker.stop();
        super.onDestroy();
    }

    /**
     * Returns true for items handled here, otherwise passes the item to the superclass. Shuffle
     * items apply their mode but leave handled false, so the superclass also receives them; repeat
     * items need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        String nowPlaying;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // Share text comes from the prepared service's now-playing text plus the uri for
                // remote items, else from the playlist's current item, else from the station name.
                nowPlaying = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String text = this.audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeNowPlaying(this.playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, dialogIndex));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Position and player state are saved on every pause, so restoreListPosition finds them after
     * recreation or a restart.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.configChanging = false;
    }

    /**
     * For dialog 2 each section is filled from the track fields; an empty section hides its
     * heading, separator line and value. For dialog 3 a fetch starts by item kind: live streams
     * through ShoutcastInfoTask unless the uri already failed, assets through AssetInfoTask and
     * other uris through StreamInfoTask. With no pending item, as after its fetch ended, the
     * progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.trackInfoShowing && this.trackInfoView != null) {
                View headingView;
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing title shows the track_has_no_title string rather than an empty
                    // line.
                    textView.setText((this.trackTitle == null || this.trackTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackTitle);
                }
                headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist == null || this.trackArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear == null || this.trackYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription == null || this.trackDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackDescription);
                        valueView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the text has a
                        // height; it is restored only when the description section is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The early return and the one after it both end dialog 2's preparation;
                        // the id 3 branch is separate.
                        return;
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        // Kept set while the fetch runs, so a recreation saves it and the restored
                        // progress dialog restarts the fetch.
                        this.pendingTrackItem = audioItem;
                        TrackInfoListener streamListener = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfoUpdated(StreamMetadata result) {
                                showTrackInfo(audioItem, result);
                            }

                            // Cancelled fetches clear the task and pending item and remove the
                            // progress dialog on the main thread.
                            public final void onTrackInfoCanceled() {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };
                        ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(streamListener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                        return;
                    }
                    // A stream that already failed shows its title and description at once,
                    // without a new fetch.
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                // Tags from the file fill title, artist, album and year; a missing or empty title
                // falls back to the item's title, and a null result blanks the tags. The dialog
                // switch is posted to the handler for the main thread.
                final TrackInfoListener tagListener = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfoUpdated(final StreamMetadata result) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    StreamMetadata info = result;
                                    trackTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : audioItem.title;
                                    trackArtist = info != null ? info.artist : "";
                                    trackAlbum = info != null ? info.album : "";
                                    trackYear = info != null ? info.year : "";
                                    trackShoutcast = "";
                                    trackDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    trackInfoShowing = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }

                    public final void onTrackInfoCanceled() {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTagTask = new AssetInfoTask(tagListener);
                    this.trackInfoTask = assetTagTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is the playlist folder joined to the uri with "/", or the
                        // uri alone when the folder is null or empty; for example folder "music"
                        // and uri "a.mp3" give "music/a.mp3".
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                        assetTagTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(audioItem, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask urlTagTask = new StreamInfoTask(tagListener);
                this.trackInfoTask = urlTagTask;
                urlTagTask.execute(audioItem.uri);
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio entries that match the current modes each time the menu opens: shuffle off
     * or on, and repeat off, single or all, with off as the default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem;
        SubMenu shuffleSubMenu;
        RepeatMode currentRepeatMode;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                boolean sequential;
                if (currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    sequential = true;
                } else {
                    sequential = false;
                }
                shuffleItem = shuffleSubMenu.findItem(sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                currentRepeatMode = currentRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                repeatItem = repeatSubMenu.findItem(checkedId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 come from handleSoundPermission and set sound types 1, 2 and 4 for the
     * stored row when the first result is granted. The pending request is cleared in every case,
     * including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestSlot, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestSlot, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestSlot, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingRequestSlot = -1;
    }

    /**
     * Only expandable playlists are refreshed after the screen returns from stopped: the manager's
     * saved status picks re-expanding (EXPANDED) or reloading a copy up to 24 hours old (SAVED).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio622375_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch item, the failed stream uri, the info dialog fields and flags, the
     * menu flags and the title text, all read back in onCreate. The scroll offset is taken from
     * the live view only while the info dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        if (this.trackInfoShowing && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressActive);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the playback mode, binds the playback service unless already bound or binding,
     * registers the playback, ringtone, playlist and cache receivers, binds the cache service and
     * refreshes the controls. Each receiver is registered only while its field is null, so
     * repeated starts do not register twice; onStop clears the fields.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlaybackMode(this);
        if (!(this.serviceBound || this.bindRequested)) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622375.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev731714.app796868.Audio622375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev731714.app796868.Audio622375.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev731714.app796868.Audio622375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev731714.app796868.Audio622375.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // bind to the cache service
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is retried on the next start
            // and not unbound in onStop.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
                null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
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
        updatePlayerUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding it. The
     * cache sync is cancelled, both services are unbound and all receivers unregistered. Clearing
     * the title view and seek bar makes the next updatePlayerUi look them up again and stops
     * progressRunnable.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio622375_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        hideRefreshItem();
    }

    /**
     * -1 means no color swatch, so the control bar keeps its background; alphaSwatch is passed on,
     * where -1 makes applyThemeColors use the theme's control color.
     */
    @Override
    protected void onToolbarSwatchReady(int rgbSwatch, int alphaSwatch) {
        if (rgbSwatch != -1) {
            this.toolbarColor = rgbSwatch;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(alphaSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private int toolbarColor;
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
     * LOADED and EXPANDED install the manager's current playlist with the stored modes, sync it
     * into the service, rebind the adapter and redraw the indicators; LOADED also saves the list,
     * refreshes the player UI and restarts blinking if paused. NOT_LOADED falls back to expanding.
     * An ERROR with status ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean equals = "com.mivorio.dev731714.app796868.Audio622375.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (equals) {
                // Decided against the old playlist before it is replaced: the service is also
                // given the list only when it exists and holds no list or one with the old list's
                // id.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
                    updateService = false;
                }
                RepeatMode repeatMode = currentRepeatMode();
                ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Audio622375_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisList() && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev731714.app796868.Audio622375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev731714.app796868.Audio622375.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
                    updateService = false;
                }
                RepeatMode repeatMode = currentRepeatMode();
                ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expanded = Audio622375_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Progress is hidden once the expansion is reported, even when the manager had no
                // playlist to hand over.
                hideRefreshItem();
                return;
            }
            // PLAYLIST_SAVED needs no action; only ERROR reaches the status switch.
            if (!"com.mivorio.dev731714.app796868.Audio622375.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev731714.app796868.Audio622375.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws if the status text is not a constant name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file's records are checked against the files on disk; any other
            // change redraws the rows' cache state.
            if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
            else if ((playlistView != null) && (playlistView.getAdapter() != null)) {
                playlistView.getAdapter().notifyDataSetChanged();
            }
        }
    }
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // owner must be set before execute, since doInBackground reads it at once on the
        // background thread.
        cacheTask.owner = this;
        cacheTask.execute();
    }

    /**
     * Broadcasts about a list other than this one are ignored. STATE_CHANGED updates title,
     * buttons, progress and blinking for the new state and then redraws the rows; POSITION_CHANGED
     * moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisList()) {
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                switch (PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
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
                        // Stopping clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a new text is
                // blanked unless the title shows no_track, so a stopped track's name does not come
                // back.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
                return;
            }
            if (!"com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }
}
