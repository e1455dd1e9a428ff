/*
 * Shows one playlist of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls. Playback runs through a bound AudioService and downloads through a bound
 * AudioCacheService. onStart binds both services and registers four local broadcast receivers;
 * onStop saves an expandable playlist, cancels the cache sync, and undoes those bindings and
 * registrations. The playlist is either built straight from resource arrays or, when expandable,
 * loaded and expanded by Audio622080_PlaylistManager, whose broadcasts swap in the result and hand
 * it to the service. CacheSyncTask brings each track's cache record in line with the files on disk
 * and with the player, and the rows redraw when it reports a change. A per-row context menu sets a
 * track as a phone sound after the needed permissions, shares it, or opens a track info dialog
 * filled by background info tasks.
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
 * Serves as the click listener for every player button and as PlaylistAdapter's row click and
 * context menu listener, so the adapter calls back into onItemClick and onCreateContextMenu with a
 * row position.
 */
public class Audio622080 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Context menu group ids. Each added item's id is the row position, so onContextItemSelected
     * reads the group to choose the action and the item id to choose the track.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;

    /**
     * Group for the track info item, which opens the progress dialog that starts the info lookup.
     */
    private static final int TRACK_INFO_MENU_GROUP = 6;

    /**
     * Groups 11 to 19 are handled in onContextItemSelected: download and play, queue or cancel a
     * download, play, resume, pause, stop, rewind and delete from the cache.
     */
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
    private static final int ADD_TO_CACHE_QUEUE_MENU_GROUP = 12;
    private static final int CANCEL_FROM_CACHE_QUEUE_MENU_GROUP = 13;
    private static final int PLAY_MENU_GROUP = 14;
    private static final int RESUME_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int REWIND_MENU_GROUP = 18;
    private static final int DELETE_FROM_CACHE_MENU_GROUP = 19;

    /**
     * Request codes passed to ActivityCompat.requestPermissions and kept in permissionRequestCode.
     * setSoundWithPermission and onRequestPermissionsResult map 1, 2 and 3 to the ringtone,
     * notification and alarm types of RingtoneManager.
     */
    private static final int REQUEST_CODE_WRITE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_CODE_WRITE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_CODE_WRITE_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen started with startActivityForResult. It
     * differs from 1 to 3 so that onActivityResult can tell this result apart and resume the
     * stored sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    private static boolean defaultFlag = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable uses it
     * with the tag material.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set in onCreate. onStart registers the receivers with it and onStop unregisters them, so
     * broadcasts reach this screen only between those two calls.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Background colour given by onToolbarSwatchReady and painted onto the music controls.
     */
    private int toolbarColor;

    /**
     * The refresh menu item. It is kept only while refreshPending is true and is null otherwise,
     * in which case the spinner methods only record the request in refreshSpinnerActive.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner start was asked for before the refresh item existed. onCreateOptionsMenu
     * starts it later, and the flag survives recreation through the saved state.
     */
    private boolean refreshSpinnerActive;
    /**
     * Whether the options menu keeps the refresh item; set for an expandable playlist and saved
     * across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the playlist comes from the manager, by loading or expanding, instead of being built
     * once from the resource arrays. onRestart and onStop act only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from the notification. The first of
     * refreshPlaylistView or the audio service connection to find both a playlist and the service
     * plays track 0 and clears it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * The track list; refreshPlaylistView installs its PlaylistAdapter, and several handlers
     * redraw it with notifyDataSetChanged.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the first fully visible row across pauses and refreshes.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Background pass over the playlist that brings each track's record in the cache service in
     * line with the files on disk and with what the player is doing. It returns true when any
     * record changed, so onPostExecute can redraw the rows. It reads the activity's fields
     * directly, so startCacheSync sets activity before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity; doInBackground and onPostExecute read its playlist, services and
         * recycler view through it.
         */
        Audio622080 activity;

        /**
         * Works through two loops. With a player service, each track is also matched against the
         * player's current item to set its play state; without one, only the downloaded flags are
         * checked against the disk.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean modified = false;
            Playlist currentPlaylist = activity.playlist;
            // Without a playlist or a bound cache service nothing is checked and the pass returns
            // false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean fileStorageEnabled = CacheSettings.isCacheEnabled();
                boolean autoCacheEnabled = CacheSettings.isDownloaderEnabled();

                // The player service is read once, so the whole pass uses one reference even if
                // the field changes meanwhile.
                AudioService playerService = activity.audioService;
                if (playerService != null) {
                    // Compares playlist ids, so a player holding another copy of the same playlist
                    // still counts.
                    boolean playingThisPlaylist = currentPlaylist.hasSameId(playerService.getPlaylist());
                    // When another playlist is playing, tracks are compared with AudioItem.empty()
                    // instead of the player's item.
                    AudioItem currentTrackItem = playingThisPlaylist ? playerService.getCurrentItem() : AudioItem.empty();

                    int count = currentPlaylist.size();
                    // isCancelled is checked per track, so startCacheSync or onStop can stop a
                    // long pass between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem nextTrack = currentPlaylist.getItem(i);
                        if (nextTrack != null) {
                            String nextPath = nextTrack.uri;
                            boolean matchesCurrentTrack = nextTrack.isSameTrack(currentTrackItem);
                            if (activity.audioCacheService.containsItem(nextPath)) {
                                CacheItem getCache = activity.audioCacheService.getCacheItem(nextPath);
                                // A record flagged downloaded whose file is missing, or whose
                                // storage is disabled, loses its completed flag.
                                if (getCache.downloaded) {
                                    if (!(fileStorageEnabled && activity.isCacheFilePresent(getCache.fileName))) {
                                        activity.audioCacheService.setCompleted(nextPath, false);
                                        modified = true;
                                    }
                                } else if (getCache.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Reached for a record in DOWNLOADED state but not flagged
                                    // downloaded: it is flagged completed when its file exists,
                                    // and otherwise reset to NONE.
                                    if (fileStorageEnabled && activity.isCacheFilePresent(getCache.fileName)) {
                                        activity.audioCacheService.setCompleted(nextPath, true);
                                    } else {
                                        activity.audioCacheService.setStatus(nextPath, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState cacheState = getCache.state;
                                // With automatic download on, a QUEUED record for a cacheable,
                                // non-live track is handed to queueDownload again. Records in
                                // PLAYING or STREAMING for a track the player is not on are moved
                                // to STOPPED.
                                if (autoCacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (nextTrack.isCacheable() && !nextTrack.trackType.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(nextTrack.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !matchesCurrentTrack)) {
                                    // Example: a track marked PLAYING while the player moved to
                                    // the next row becomes STOPPED here.
                                    activity.audioCacheService.setStatus(nextPath, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The track the player is on gets STREAMING or PLAYING while it plays
                            // and PAUSED while it is paused; a stopped player leaves its state as
                            // it is.
                            if (playingThisPlaylist && matchesCurrentTrack) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        activity.audioCacheService.setStatus(nextPath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(nextPath, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (playerService.isPaused()) {
                                    activity.audioCacheService.setStatus(nextPath, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run. The continue statements
                    // skip the modified flag for records that need no change.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem nextTrack = currentPlaylist.getItem(i);
                        if (nextTrack != null) {
                            String nextPath = nextTrack.uri;
                            if (activity.audioCacheService.containsItem(nextPath)) {
                                CacheItem getCache = activity.audioCacheService.getCacheItem(nextPath);
                                // Downloaded with its file still present: nothing to do.
                                if (getCache.downloaded) {
                                    if (fileStorageEnabled && activity.isCacheFilePresent(getCache.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCompleted(nextPath, false);
                                } else if (getCache.state == CacheItem.CacheState.DOWNLOADED) {
                                    // DOWNLOADED state without the flag: flag it when the file
                                    // exists, otherwise reset the record to NONE.
                                    if (fileStorageEnabled && activity.isCacheFilePresent(getCache.fileName)) {
                                        activity.audioCacheService.setCompleted(nextPath, true);
                                    } else {
                                        activity.audioCacheService.setStatus(nextPath, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Any other state needs no file check in this loop.
                                    continue;
                                }
                                // Reached only after one of the two updates above.
                                modified = true;
                            }
                        }
                    }
                }
            }

            // Boxed to Boolean, which onPostExecute casts back.
            return modified;
        }

        /**
         * Runs on the main thread. A cancelled task or a pass with no changes leaves the rows
         * alone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // The cast cannot see null: doInBackground always returns a boolean.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Overridden with an empty body, so a cancelled pass ends without touching the screen.
         */
        @Override
        protected final void onCancelled() {
        }
    }


    /**
     * The running pass, if any. startCacheSync cancels it before starting another, and onStop
     * cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True only with a bound cache service and a non-empty name whose file exists in the service's
     * cache directory; a null or empty name counts as absent.
     */
    private boolean isCacheFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are present, then appends the URL
     * when the item has one. For example, title "Song", artist "A", year "2001" and a URL gives
     * "Song (A, 2001) <url>". With no title, only the URI is used. A non-empty result is passed
     * through R.string.listening_to, and an empty build is returned as "".
     */
    private String formatTrackText(AudioItem item) {
        // Starts empty, so a null item or an item with neither title nor URI yields the empty
        // string, not a formatted message.
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (haveYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URI is added only when isRemote() says so, whatever title parts were
                // present.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                result = title;
            } else {
                // Untitled items fall back to the bare URI, without the remote check and without
                // the artist, album and year parts.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Dispatches the player buttons by view id. Play, pause and stop go to the audio service as
     * start intents. Previous and next go to the service only while it plays this playlist, and
     * otherwise just move this playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        // A null view has no id to dispatch on.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before the play intent, so the track index in
                // the intent refers to this list.
                audioService.setPlaylist(playlist);
                // Type 0 matches the PLAYER_TYPE extra sent with the intent.
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays from the playlist's current index, or index 0 when there is no playlist.
                if (playlist != null) {
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", playlist.getCurrentIndex());
                } else {
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", 0);
                }
                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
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
            // The service moves only when it is playing this playlist; otherwise it would skip
            // within someone else's list.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    // Only the local cursor moves here; nothing plays until play is pressed. The
                    // rows redraw to show the new current row.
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
            // Same rule as previous: the service skips only its own list of this playlist.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    // MANUAL tells the playlist that the user, not the end of a track, asked to
                    // advance.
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
            // Toggles between two modes: SEQUENTIAL goes to SHUFFLE and any other mode goes back
            // to SEQUENTIAL, each with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each new
            // mode.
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
                default:
                    break;
            }
        }
    }

    /**
     * A tap on a row plays that row; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row menu only for an index the playlist accepts. Each item's id is the row
     * position, which onContextItemSelected reads back, and each sound or share item appears only
     * when its switch is on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // A null item still gets a generic header and the sound and share items, but no track
            // info item.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item also needs telephony, checked with isPhoneEnabled.
            if (ringtoneMenuEnabled && isPhoneEnabled()) {
                menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row position from the item id and the action from the group id. An id of -1 and
     * unknown groups go to the superclass; every handled group returns true, even when its own
     * checks skip the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        int id = menuItem.getItemId();
        // -1 is not a row position, so such items belong to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int group = menuItem.getGroupId();
        switch (group) {
            case TRACK_INFO_MENU_GROUP:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        // The item is stored because onPrepareDialog for the progress dialog reads
                        // trackInfoItem to start the lookup.
                        trackInfoItem = item;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            case RINGTONE_MENU_GROUP:
                if (ringtoneMenuEnabled) {
                    // The system write-settings grant comes first; only once it is held does
                    // setSoundWithPermission check storage permission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_WRITE_PERMISSION_RINGTONE, id);
                    } else {
                        // The request code and row are stored, so onActivityResult can continue
                        // after the settings screen.
                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_PERMISSION_RINGTONE, id);
                    }
                }
                break;

            case NOTIFICATION_MENU_GROUP:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_WRITE_PERMISSION_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_PERMISSION_NOTIFICATION, id);
                    }
                }
                break;

            case ALARM_MENU_GROUP:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_WRITE_PERMISSION_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_PERMISSION_ALARM, id);
                    }
                }
                break;

            case SHARE_MENU_GROUP:
                if (shareMenuEnabled) {
                    // Reset so that only a successfully built share intent is started below.
                    intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            String shareText = formatTrackText(item);
                            // Example: an item with no title and no URI formats to "", so the text
                            // falls back to the listening_to string with a station name looked up
                            // by currentTrackIndex.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, currentTrackIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

            // Builds a PendingIntent that replays the track in AudioService when the download
            // finishes. It carries the row index, the playlist id, the manager's action prefix,
            // the title and a pending LOAD intent for the saved playlist file. The cache service
            // gets it directly when bound, or inside a DOWNLOAD start intent.
            case DOWNLOAD_AND_PLAY_MENU_GROUP:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(id);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.trackType.isLiveStream()) {
                        // PendingIntents that differ only in extras are matched by request code,
                        // so each one here takes its own code from RequestCodes.next.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String description = cacheItem.title;
                        // The play intent targets AudioService by class, as the service may not be
                        // bound when the download completes.
                        Intent saveIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                        saveIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", id);
                        saveIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            saveIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", playlist.id);
                        }
                        saveIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622080_PlaylistManager.getActionPrefix());
                        if (description != null && !description.isEmpty()) {
                            saveIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", description);
                        }
                        // The load intent lets the service read the playlist from
                        // Audio622080_playlist.json when it has no list of this id.
                        Intent loadIntent = Audio622080_PlaylistManager.createLoadIntent(this, "Audio622080_playlist.json");
                        saveIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                                saveIntent, 0);
                        // A null PendingIntent reports that the audio service cannot be started.
                        if (autoPlayIntent != null) {
                            // A bound cache service takes the call; otherwise the same URI,
                            // autoplay flag and PendingIntent travel as extras in a start intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheItem.uri, false, true, autoPlayIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without autoplay, through the bound service or a DOWNLOAD start
            // intent with AUTOPLAY false. Live streams and uncacheable items are skipped.
            case ADD_TO_CACHE_QUEUE_MENU_GROUP:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(id);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.trackType.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(cacheItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the selection does nothing.
            case CANCEL_FROM_CACHE_QUEUE_MENU_GROUP:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cacheItem = playlist.getItem(id);
                    if (cacheItem != null) {
                        audioCacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;

            // Play and resume both restart the row through playTrack, which sets the index and
            // sends a play intent.
            case PLAY_MENU_GROUP:
            case RESUME_MENU_GROUP:
                playTrack(id);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service plays this playlist and the row is its
            // current track. Auto-resume is switched off first, so the player does not resume on
            // its own afterwards.
            case PAUSE_MENU_GROUP:
                if (audioService != null && playlist != null &&
                        playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case STOP_MENU_GROUP:
                if (audioService != null && playlist != null &&
                        playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Rewinds a row. The playing row is seeked to 0 and its stored cache position reset;
            // any other row only has its stored position reset. The rows redraw when either
            // happened.
            case REWIND_MENU_GROUP:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(id), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the row's cached file, through the bound service or a DELETE start intent.
            case DELETE_FROM_CACHE_MENU_GROUP:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(id);
                    if (cacheItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", cacheItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(cacheItem.uri);
                        }
                    }
                }
                break;

            // Groups not listed above belong to the superclass.
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Ids of the managed dialogs opened with showDialog. Preparing the progress dialog starts the
     * info lookup, and its result later opens DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * File the cache service selects on connect; Audio622080_cache.dat is then merged into it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Looked up on first use and kept; onCreate sets their click listener and
     * updatePlayPauseButtons swaps their visibility.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Filled on first use by the setters. onStop clears titleView and seekBar, so they are found
     * again after a restart.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Key passed to StationNames.getName when the share text falls back to a station name.
     */
    int currentTrackIndex = -1;
    /**
     * Mirror of the title shown, kept by setTrackTitle and saved in the instance state. It is
     * compared with the no_track string to decide whether a title may be replaced or blanked.
     */
    private String statusText;

    /**
     * The sound type request and row waiting on a permission answer; -1 means none. Each path that
     * completes or declines the request resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingItemPosition = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * One toast reused by showToast.
     */
    private Toast toast = null;

    /**
     * Tint colours for the controls. applyToolbarTheme replaces them in onCreate and again when
     * onToolbarSwatchReady supplies a colour.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Set by the service connections and null until bound. audioCacheService is cleared on
     * disconnect, audioService only in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoadTask cacheListener;

    /**
     * cacheBound holds the result of bindService as well as being set on connect; onStop unbinds
     * when it is true.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    /**
     * Stops onStart from binding a second time before the connection arrives. onStop unbinds when
     * either this or serviceBound is set and clears both.
     */
    private boolean serviceBindRequested = false;

    /**
     * Saves the playlist through the manager service with the file name Audio622080_playlist.json;
     * the writing happens in the manager.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622080.PlaylistManager.action.SAVE",
                null, this, Audio622080_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622080_playlist.json");
        // The manager reads the playlist from this static slot rather than from the intent, so it
        // is set before the SAVE intent is sent.
        Audio622080_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Mirrors the player's broadcasts into the controls, but only while the service plays this
     * activity's playlist; broadcasts about another playlist are dropped by the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Also drops everything while the service or the playlist is missing, because
            // isPlayingThisPlaylist is false then.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // State changes update buttons, time, title and blink, then redraw the rows.
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                // The player type is read and not kept.
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // A new track is loading: show its now-playing text, show pause, and reset the
                    // bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped: zero the bar and time and show play. seekBar may have been cleared
                    // by onStop, so it is looked up again.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is blanked unless it already shows the no_track text, which is
                        // kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlayerUi reloads duration and position and restarts the once-a-second
                    // progress updates.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // The current time blinks while paused, until stopTimeBlink runs on the next
                    // state change.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows, whatever the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position extra is in the same unit as the bar's max, the service duration;
            // TimeFormatter turns it into the shown time.
            if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                return;
            }
            // Text changes replace the title, with two adjustments for empty text and for a
            // stopped player.
            if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Text arriving while the player is stopped and the
                // title already shows something other than no_track is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            // Track changes are received but need no work here; STATE_CHANGED redraws the
            // controls.
            if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // A missing error message leaves the title as it is.
            if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    /**
     * Redraws the seek bar, times, title and play and pause buttons from the service. With this
     * playlist playing it enables seeking, loads duration and position once prepared, and starts
     * the progress updater when playing; otherwise it disables the bar, zeroes the times and shows
     * no_track. Nothing is drawn without a seek bar in the layout.
     */
    private void updatePlayerUi() {
        // Looked up on every call, replacing any cached reference, because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Seeking is enabled only for this playlist, so the bar never moves another playlist's
            // player.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // An unprepared player has no duration yet, so only the progress is zeroed.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown yet or it shows no_track, so a
                    // status or error text set earlier stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getCurrentPosition();
                    // -1 means the player has no position; the bar and time then show zero.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // The same variable is reused for the duration; -1 again shows 0:00.
                    currentTime = audioService.getDuration();
                    if (currentTime != -1) {
                        setTotalTime(TimeFormatter.format(currentTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second loop in progressUpdater, which reposts itself while
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces any earlier one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only for this playlist; the time label follows
                        // the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                // Play or pause is chosen from the service's current state.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Reached when the service is missing or plays another playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // The pause button is shown only while this activity's playlist is playing.
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible whenever both exist.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * On connect, takes the service from the binder, redraws, and reconciles playlists. A service
     * holding a non-empty list with this playlist's id replaces this activity's playlist object; a
     * service with no list or an empty one is given this playlist; a different non-empty list is
     * left alone. Then any pending auto-play runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes out of a reference in the binder, so it can be null here;
            // updatePlayerUi and the checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // Reconciling needs both sides; otherwise only the indicators are redrawn.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Ids are compared, so a list of the same id wins over this activity's own
                    // copy.
                    if (playlist.hasSameId(serviceList)) {
                        // Adopting the service's object puts the activity and the service on one
                        // Playlist instance, so a cursor move made by either is seen by both.
                        playlist = serviceList;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // An idle service takes this playlist, with auto-resume off so it does not
                    // start playing on its own.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play may start only when the player is stopped, or paused on another
                // playlist, so it never interrupts playing audio. Example: paused on this same
                // playlist gives false.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                // An explicit AutoPlayTrack index wins over plain first-track auto-play. Either
                // request is consumed even when canAutoPlay is false, so it cannot fire on a later
                // connect.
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
            // The indicators are redrawn now that the service is known, since the mode getters can
            // fall back to it.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, selects the cache file, merges in Audio622080_cache.dat, gives the adapter the
     * service so rows can show cache state, and runs a cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Marks the binding live, which onStop uses to decide whether to unbind.
            cacheBound = true;
            // Selected before the merge, so loadAndMerge works on audio_cache.dat.
            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.loadAndMerge("Audio622080_cache.dat");

            // the rows show the tracks' cache state
            if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            startCacheSync();
        }

        // Clears the service so checks such as isCacheFilePresent and the menu handlers see it as
        // missing.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheService = null;
            cacheListener = null;
        }
    };

    /**
     * Builds the key audio_event from the lower-cased word Audio.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other type throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String getRingtoneTypeName(int type) {
        int typeNameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            // Reaching here means a caller passed a type outside the three constants.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeNameResId);
    }

    /**
     * SEQUENTIAL shows the shuffle icon in secondaryColor; SHUFFLE keeps the current icon and uses
     * primaryColor. The tint is applied after the switch, except for the default branch, which
     * tints and returns on its own.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int stateColor;
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    stateColor = secondaryColor;
                    break;
                // No icon change here; the shuffle icon is the one set for SEQUENTIAL.
                case SHUFFLE:
                    stateColor = primaryColor;
                    break;
                // Any other mode is drawn like SEQUENTIAL.
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(stateColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True when the device reports a phone type other than none. A missing TelephonyManager counts
     * as a phone, so the ringtone item stays.
     */
    private boolean isPhoneEnabled() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain one, both in primaryColor, so the icon tells the two active modes
     * apart.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int stateColor;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    stateColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    stateColor = primaryColor;
                    break;
                // The plain icon is set again, because ONE_TRACK may have left the repeat-one
                // icon.
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    stateColor = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(stateColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Second step after the settings check. It stores the request, then either asks for storage
     * write permission, explaining first when the system says so, or, when already granted, sets
     * the sound for the stored type and clears the pending request. A runtime answer arrives in
     * onRequestPermissionsResult with the same request code.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        this.permissionRequestCode = requestCode;
        this.pendingItemPosition = position;
        // Storage write permission is needed before SetRingtoneService is asked to set the sound.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when an earlier request was declined, so the reason is shown before asking
            // again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
                            // OK asks the system; anything else drops the request.
                            case -1:
                                ActivityCompat.requestPermissions(Audio622080.this, new String[]{
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio622080.this.permissionRequestCode);
                                return;
                            // Declining clears the pending request, so a later answer cannot reuse
                            // it.
                            case -2:
                                Audio622080.this.permissionRequestCode = -1;
                                Audio622080.this.pendingItemPosition = -1;
                                return;
                            default:
                                Audio622080.this.permissionRequestCode = -1;
                                Audio622080.this.pendingItemPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio622080.this.permissionRequestCode = -1;
                        Audio622080.this.pendingItemPosition = -1;
                    }
                });
                return;
            }
            // No explanation is needed, so the system prompt is shown directly.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            int setRingtoneType;
            // Codes 1 to 3 choose the RingtoneManager type; any other code does nothing but still
            // clears the pending state below.
            switch (requestCode) {
                case REQUEST_CODE_WRITE_PERMISSION_RINGTONE:
                    setRingtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFromItem(position, setRingtoneType);
                    break;
                case REQUEST_CODE_WRITE_PERMISSION_NOTIFICATION:
                    setRingtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFromItem(position, setRingtoneType);
                    break;
                case REQUEST_CODE_WRITE_PERMISSION_ALARM:
                    setRingtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtoneFromItem(position, setRingtoneType);
                    break;
                default:
                    break;
            }
            // The request is complete, so the pending state is cleared.
            this.permissionRequestCode = -1;
            this.pendingItemPosition = -1;
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; dismissing
     * the dialog by back or by touching outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before API level 23 (M), writing system settings needs no runtime grant, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Asks the user, then opens the system screen for this app's write-settings grant. The result
     * comes back to onActivityResult under REQUEST_CODE_WRITE_SETTINGS_PERMISSION, which resumes
     * with the stored code and row.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.permissionRequestCode = requestCode;
        this.pendingItemPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // OK leaves the stored request in place for onActivityResult to resume.
                    case -1:
                        Intent permissionRequestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package scheme opens the grant page for this app rather than the
                        // general list.
                        permissionRequestIntent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                        startActivityForResult(permissionRequestIntent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        return;
                    case -2:
                        Audio622080.this.permissionRequestCode = -1;
                        Audio622080.this.pendingItemPosition = -1;
                        return;
                    default:
                        Audio622080.this.permissionRequestCode = -1;
                        Audio622080.this.pendingItemPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio622080.this.permissionRequestCode = -1;
                Audio622080.this.pendingItemPosition = -1;
            }
        });
    }

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE, DOWNLOADED, DELETED and LOADED
     * broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file's records are checked against the files on disk; any other
            // change redraws the rows' cache state.
            if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            } else if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Non-null while registered; onStart and onStop use that to register and unregister once.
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
        // Set before execute, because doInBackground reads the activity at once on its worker
        // thread.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Receives SetRingtoneService's outcome broadcasts; neither outcome changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A successful set needs no further work here.
            if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            "com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Sends the chosen track to SetRingtoneService with the playlist folder and the sound type,
     * after checks in this order: external storage mounted, a playlist, a valid row, not a live
     * stream, and, for ringtones only, a phone. Each failed check shows its own toast instead.
     */
    private void setRingtoneFromItem(int position, int type) {
        // Without mounted external storage the toast names the sound type through
        // getRingtoneTypeName.
        if (isExternalStorageMounted()) {

            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // A live stream cannot become a sound; the message names the type.
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneEnabled() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones need telephony; notification and alarm sounds do not.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The folder is sent along so the service can find the item's file under
                        // it.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED swap in the manager's static
     * playlist, carry over the current repeat and shuffle modes, sync the list with the service
     * and redraw. NOT_LOADED starts an expansion instead, so a failed load falls back to building
     * the list anew.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean autoPlay;
            if ("com.mivorio.dev731714.app796868.Audio622080.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is given the new list only
                // if it holds none or already holds one with this activity's playlist id.
                autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                // Read before the swap, so a fallback in the mode getters uses the list being
                // replaced rather than the loaded one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through a static slot, not in the broadcast.
                Playlist loadedPlaylist = Audio622080_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Keeps the service's current track selected in the new list and copies its
                    // playback state.
                    synchronizePlaylistService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back at once; an expanded one is saved by the manager
                    // itself, because expandPlaylist asks for SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // Sets the list on the service again and resets its player type.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }

            // The manager could not load the file, so the list is expanded from the resources.
            if ("com.mivorio.dev731714.app796868.Audio622080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same handling as LOADED, but without saving and without redrawing the player
            // controls, and with the refresh spinner stopped.
            if ("com.mivorio.dev731714.app796868.Audio622080.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio622080_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylistService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshSpinner();
                return;
            }

            // Saves need no reaction here.
            if ("com.mivorio.dev731714.app796868.Audio622080.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // Only ERROR_EXPANDING needs the spinner stopped; other statuses are ignored.
            if ("com.mivorio.dev731714.app796868.Audio622080.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's, shuffling each once when the mode is
     * SHUFFLE. It then redraws the indicator, stores the mode under PLAYLIST_MODE_KEY, which
     * getShuffleMode reads first, and shows the toast if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // isSameInstance keeps a list shared with the service from being shuffled a second
            // time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.isSameInstance(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The stored value is what getShuffleMode returns from now on, so the indicator and menu
        // follow it.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                // commit writes synchronously, so the next read of the preferences sees the new
                // mode.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Keeps statusText in step with the view, even when the view is missing, so later comparisons
     * with no_track still work.
     */
    private void setTrackTitle(String newStatus) {
        statusText = newStatus;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newStatus);
        }
    }

    /**
     * The view is looked up once and reused until onStop.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts the blink timer, which toggles the time's visibility on each tick.
     */
    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Leaves the time visible after stopping, since the blink may have ended on its hidden phase.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compares playlist ids, not instances; false when the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService == null || playlist == null) ? false : playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Preference keys for the shuffle and repeat modes, stored in the file that getPrefs opens.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * This key and the ones below name entries in the saved instance state written in
     * onSaveInstanceState and read in onCreate.
     */
    private static final String LAST_BAD_URL_KEY = "LastBad7Html";

    /**
     * Whether the info dialog was open, and which item was being looked up.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    /**
     * Scroll offset of the info dialog, restored by onPrepareDialog.
     */
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";

    /**
     * Refresh flags and the title text, restored so the menu and title come back as they were.
     */
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Each receiver is non-null only while registered; onStart and onStop use that to register and
     * unregister once.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Switches for the context menu items; all start true and are read by onCreateContextMenu and
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Shows share as an action button in onCreateOptionsMenu when true, and removes the item
     * otherwise.
     */
    private boolean shareActionEnabled = true;

    /**
     * Phase of the time blink, flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so the info callbacks post their dialog work
     * back to it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * The inflated info layout, set in onCreateDialog and filled by onPrepareDialog;
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the info dialog, kept in fields so onSaveInstanceState can save them and a
     * recreated activity shows the same dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, null when no lookup is under way; saved so a recreated
     * activity knows a lookup was running.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Last live stream URL whose lookup gave no metadata; isNewBadUrl stops a second lookup for
     * it.
     */
    volatile String lastBadUrl;
    /**
     * True while the info dialog is meant to be open; cleared by its OK button and by cancelling
     * it.
     */
    boolean showingTrackInfo;

    /**
     * Finishes a live stream lookup. The work is posted to the handler, so the dialogs change on
     * the handler's thread: it closes the progress dialog, builds the title and the listener
     * statistics from the metadata, and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        // Cleared first, so onSaveInstanceState no longer reports a lookup in progress.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String trackInfoTitle;
                    String trackInfoShoutcast;
                    // A reference comparison with the value StreamMetadata.empty() returns. Both a
                    // null and an empty result show only the item title.
                    if (info != null && info != StreamMetadata.empty()) {
                        // Uses the platform line separator between the title lines and between the
                        // statistics lines.
                        String br = System.getProperty("line.separator");
                        // Example: item title Radio with song title Tune gives Radio, two line
                        // breaks, then Tune; an empty song title shows Radio alone.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online; the lines after it show the current
                        // and unique listeners, the peak, the maximum and the bitrate.
                        trackInfoShoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + br +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    Audio622080.this.trackInfoTitle = trackInfoTitle;
                    Audio622080.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Stream metadata has no artist, album or year here, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item, not from the stream.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A failed lookup records the URL, so the next request for it shows the title
                    // without fetching again.
                    if (info == null || info == StreamMetadata.empty()) {
                        lastBadUrl = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Polls the service position once a second while it plays and reposts itself; it stops by not
     * reposting once playback has ended.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means no position; the time then reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // Reposting only while playing ends the loop when the player pauses or stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Toggles the visibility of the current time view on every tick.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipped after each tick, so the view alternates between visible and invisible.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed by
     * refreshPlaylistView or the service connection, whichever first finds both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Asks the shared parentChecker with the tag material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    /**
     * Wires the controls and the list, restores the saved dialog and refresh state, decides
     * whether to auto-play, and starts getting the playlist. Binding to the services waits for
     * onStart.
     */
    @Override
    public void onCreate(Bundle extras) {
        boolean autoPlay;
        super.onCreate(extras);
        // Needed before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio622080_activity_title);

        // The music controls are inflated from a stub into R.layout.music_controls; when inflation
        // yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and gets this activity as its click listener, which
        // onClick dispatches by id.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler view; the calls after this assume it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // True when a track info lookup was under way before recreation; it later forces a fresh
        // load of the playlist file.
        boolean autoPlayTrackItem = false;
        // extras is the saved instance state, non-null only when the activity is recreated.
        if (extras != null) {
            boolean showingTrackInfo = extras.getBoolean(SHOWING_TRACK_INFO_KEY);
            this.showingTrackInfo = showingTrackInfo;

            lastBadUrl = extras.getString(LAST_BAD_URL_KEY);
            // A saved item means the lookup was cut short by the recreation.
            trackInfoItem = (AudioItem) extras.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null) {
                autoPlayTrackItem = true;
            }

            trackInfoTitle = extras.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = extras.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = extras.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = extras.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = extras.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = extras.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = extras.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // The saved title is shown again at once.
            statusText = extras.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh flags and expandability come back from the saved state.
            refreshSpinnerActive = extras.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            refreshPending = extras.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = extras.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The intent's AutoPlayTrack is honoured only on a fresh start; a recreated activity
            // ignores it.
            autoPlayTrack = extras == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch that did not come from the notification plays the first track once
        // playlist and service are ready. Example: after a rotation extras is non-null, so
        // autoPlay is false.
        if (extras == null && !fromNotification) {
            autoPlay = true;
        } else {
            autoPlay = false;
        }
        autoPlayPending = autoPlay;

        // While the manager neither loads nor expands, an expandable list is loaded from its file,
        // accepted if it is at most a day old. A fixed list is built synchronously from the
        // resource arrays.
        if (!Audio622080_PlaylistManager.isLoading(this)) {
            // While the manager is idle, expandability decides between loading the saved file and
            // building the list now from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio622080_track_types, R.array.Audio622080_track_files);
            if (playlistExpandable) {
                // An expandable list keeps the refresh item in the menu.
                refreshPending = true;
                long cacheInvalidationInterval;
                // 24 x 60 x 60 x 1000 is 86,400,000 milliseconds, one day; a recreated activity
                // that was showing or fetching track info passes 0 instead.
                if (!showingTrackInfo && !autoPlayTrackItem) {
                    cacheInvalidationInterval = 24 * 60 * 60 * 1000;
                } else {
                    cacheInvalidationInterval = 0;
                }
                loadPlaylistIfStale(cacheInvalidationInterval);
            } else {
                // A fixed list is built from four resource arrays with the stored modes and shown
                // at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.templateName = "Audio622080/playlist_89";
                expander = expander.fromResources(this, R.array.Audio622080_track_files, R.array.Audio622080_track_titles,
                        R.array.Audio622080_track_descriptions, R.array.Audio622080_track_types);
                // Marks the list as built automatically from the resources.
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, its broadcasts will deliver the playlist. Only a fresh
            // start recomputes expandability, because the saved state already holds it.
            if (extras == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio622080_track_types, R.array.Audio622080_track_files);
                refreshPending = playlistExpandable;
            }

            // An expansion under way shows the spinner, or records the request until the menu
            // exists.
            if (Audio622080_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);

        // The rotation is read once, when the activity is created.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no colour was given, so the toolbar theme supplies primaryColor.
        applyToolbarTheme(-1);
    }

    /**
     * Shows share as an action when enabled and removes it otherwise. The refresh item is kept
     * only when refreshPending, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown in the action bar with the share icon.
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
        // The item is stored so the spinner methods can expand and collapse its action view.
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerActive) {
                startRefreshSpinner();
            }
        } else {
            // Without a refresh item the spinner methods only record requests.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the mode, refresh, stop and share items, returning true for handled ones and passing
     * others to the superclass. The shuffle items are applied but leave handled false, so the
     * superclass sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {

            // This item always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast toast;
                toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                // The repeat items need a playlist; without one they go to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Shuffle changes are applied even without a playlist, to the service's list and the
            // stored setting.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Saves the scroll position so refreshPlaylistView can restore it when the expanded
            // list arrives, then starts the expansion.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Sends stop only when bound, but counts as handled either way.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Builds share text from the best source available and opens the system share sheet.
            case R.id.share: {
                String shareText = "";
                // With a prepared player, the text is its now-playing text plus the URI of a
                // remote item. Example: text Song and a remote item give the listening_to string
                // for Song, a space, then the URI.
                if (audioService != null &&
                        audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared player, the playlist's current item is formatted instead.
                    shareText = formatTrackText(playlist.getCurrentItem());
                }
                // With nothing else to share, a station name is used.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, currentTrackIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                return true;
            }
            default:
                break;
        }

        // Unhandled items, including the shuffle items, go to the superclass.
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        } else {
            return true;
        }
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes, so the menu
     * reflects the stored settings.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null) {
            SubMenu subMenu = mode.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        mode = menu.findItem(R.id.repeat_mode);
        if (mode != null) {
            SubMenu subMenu = mode.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                // OFF and any other mode leave the off item checked.
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the scroll position and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saved here so a later refreshPlaylistView can scroll back to the row.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The superclass method is not called, so leaving by the home key does nothing extra.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * After the write-settings screen, the grant is checked again rather than relying on
     * resultCode. If it is held and a request is pending, setSoundWithPermission continues with
     * the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes pass straight to the superclass.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemPosition != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingItemPosition);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ads are set up again in the content ad layout once the superclass allows a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * For an expandable list, acts on the manager's saved status: EXPANDED starts a new expansion,
     * and SAVED reloads the file under the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // A fixed list is built once in onCreate and needs no reload.
        if (playlistExpandable) {
            AdManager.reset();
            // Other statuses leave the current list as it is.
            PlaylistStatus status = Audio622080_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Binds the audio and cache services and registers four local receivers, each guarded so it
     * happens once per start, then redraws the controls. The controls may draw before a service
     * connects; the connection callbacks redraw again.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, so a changed preference applies when the screen returns.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // Skips binding while a bind is bound or still waiting for its connection.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action and PLAYER_TYPE extra travel with the bind intent.
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts: state, now-playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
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

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622080.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622080.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622080.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // bind to the cache service
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind is tried again on the
            // next start.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
                null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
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

        // Draws the controls from whatever is known now; the connections redraw once the services
        // arrive.
        updatePlayerUi();
    }

    /**
     * Saves what onCreate reads back: the pending lookup item, the last bad URL, dialog contents
     * and scroll, refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a lookup in progress is saved, so a recreated activity can tell one was running.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        outState.putString(LAST_BAD_URL_KEY, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is meant to be open.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // Restored in onCreate to bring the spinner, the refresh item and the load path back.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshSpinnerActive);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshPending);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Undoes onStart: saves an expandable list unless a save is running, cancels the cache sync,
     * unbinds and unregisters, drops the cached title and seek bar views, and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is already saving, so two saves do not overlap.
        if (playlistExpandable && !Audio622080_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The pass is cancelled because it reads the cache service that is unbound below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBindRequested also covers a bind whose connection has not arrived yet.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cache service is unbound only when the bind reported success.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // These views are looked up again the next time they are needed.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Cancels a running info lookup, drops the item and service references, and stops the blinker
     * before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Creates the two managed dialogs. Both ways of closing the info dialog clear
     * showingTrackInfo. Cancelling the progress dialog cancels a running lookup and removes the
     * dialog, so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            // An indeterminate spinner shown while the lookup runs; onPrepareDialog starts the
            // lookup.
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling removes the dialog only when a lookup was running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * For the info dialog, fills each section from the trackInfo fields and hides a section's
     * heading, line and text when its value is empty. For the progress dialog, starts the lookup
     * that fits the item: the live stream info task, an asset info task on the opened asset, or a
     * stream info task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filled only while the dialog is meant to be open, using the views kept from
                // onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (v != null) {
                        String titleText;
                        // An empty title shows the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText = trackInfoTitle;
                        } else {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        v.setText(titleText);
                    }

                    // Artist, album, year, stream statistics and description follow the same
                    // pattern: shown with their text when non-empty, hidden together otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView content = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoArtist);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    content = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoAlbum);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    content = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoYear);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoShoutcast);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    content = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoDescription);
                            content.setVisibility(View.VISIBLE);
                            // Only the description section restores the saved scroll offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, when the text has its
                                // final height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the lookup for trackInfoItem; without an item the progress dialog is removed.
            case DIALOG_TRACK_INFO_PROGRESS: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams get listener statistics; other items get tag data.
                    if (item.trackType.isLiveStream()) {
                        // A URL that failed before skips the network and shows the title with
                        // empty metadata.
                        if (isNewBadUrl(item.uri)) {
                            trackInfoItem = item;
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackInfoListener() {
                                @Override
                                public void onTrackInfoUpdated(StreamMetadata info) {
                                    showTrackInfo(item, info);
                                }
                            });
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // The item stays stored until the listener clears it, so a recreation in
                        // between can restart the lookup.
                        trackInfoItem = item;
                        // The listener may be called off the main thread, so it posts the dialog
                        // changes to the handler.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoUpdated(final StreamMetadata info) {
                                // Cleared first, so the state no longer reports a lookup in
                                // progress.
                                infoTask = null;
                                trackInfoItem = null;
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        if (info != null) {
                                            // An empty or missing metadata title falls back to the
                                            // item title.
                                            trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                                            trackInfoAlbum = info.album;
                                            trackInfoArtist = info.artist;
                                            trackInfoYear = info.year;
                                        } else {
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                        }
                                        // Non-stream items have no listener statistics, so that
                                        // section is hidden.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        };
                        // Asset items are read by opening their file among the packaged assets.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String path = item.uri;
                                // The playlist folder prefixes the path when it has one. Example:
                                // folder music and URI a.mp3 open music/a.mp3.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // An asset that cannot be opened closes the progress dialog with
                                // no info dialog and clears the lookup state.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other items are looked up by URI.
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // No item, as after a cancelled lookup, just removes the progress dialog.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Asks the manager to LOAD the playlist file, with staleIfOlder as the maximum age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long staleIfOlder) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622080.PlaylistManager.action.LOAD",
                null, this, Audio622080_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622080_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", staleIfOlder);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * so onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinnerActive = false;
        } else {
            refreshSpinnerActive = true;
        }
    }

    /**
     * Collapses the action view if there is one and clears any recorded request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinnerActive = false;
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. It returns null only when getPrefs gives no
     * preferences.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw.
            savedMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        return savedMode;
    }

    /**
     * Stored setting first, then the playlist, the service and OFF. Because the stored read
     * defaults to OFF, the fallbacks apply only when no preferences are available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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
     * Repeat is set on the service itself rather than on its playlist, then on this playlist, the
     * indicator and the stored setting, with an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            // The service takes the mode even when it plays another playlist.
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
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL; null only without preferences. A
     * stored name outside ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            savedMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return savedMode;
    }

    /**
     * Stored setting first, then the playlist, the service and SEQUENTIAL; as with repeat, the
     * fallbacks apply only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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
     * Uses the screen's title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622080_activity_title);
    }

    // Used as an analytics label, so not localized.
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns false: this screen is not a detail screen.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Preferences file for the shuffle and repeat settings. The list position uses getPreferences
     * instead, a separate file for this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reuses one Toast, so a new message replaces the text of one still showing instead of
     * queueing another. Null or empty messages are ignored.
     */
    private void showToast(final String message) {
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

    /**
     * Sets primaryColor from the argument, or from the toolbar theme's control colour when it is
     * -1, derives secondaryColor as the theme's inactive variant of it, and tints the controls.
     * Buttons, title and times take primaryColor; the shuffle and repeat indicators take
     * secondaryColor.
     */
    private void applyToolbarTheme(int color) {
        int theme;
        Context fgColor;

        // -1 means take the colour from the theme.
        if (color == -1) {
            theme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 leaves primaryColor unchanged.
            if (theme != 0) {
                fgColor = ColorInfo.getThemedContext(this, theme);
                primaryColor = ColorInfo.getControlColor(fgColor);
            }
        } else {
            primaryColor = color;
        }
        // Without a toolbar theme, secondaryColor stays equal to primaryColor.
        secondaryColor = primaryColor;

        // The theme is looked up again to derive the inactive colour from the primary.
        theme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            fgColor = ColorInfo.getThemedContext(this, theme);
            secondaryColor = ColorInfo.getInactiveColor(fgColor, primaryColor);
        }

        // Play and pause are tinted whether or not they are visible, so a swap keeps the colour.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in the inactive colour; updateShuffleIndicator and
        // updateRepeatIndicator switch them to primaryColor when their mode is on.
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    /**
     * A bg of -1 leaves the controls' background alone. fg is passed on to applyToolbarTheme,
     * where -1 again means take the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int fg) {
        // Colours the music controls to match the toolbar.
        if (bg != -1) {
            toolbarColor = bg;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(fg);
    }

    /**
     * Continues the sound request for codes 1 to 3 when the storage permission was granted; a
     * denial or an empty result does nothing more. Both pending fields are cleared afterwards,
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_PERMISSION_RINGTONE:
                // An empty result array, as when the request is interrupted, counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_WRITE_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_WRITE_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including those handled by the superclass.
        permissionRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Moves the cursor to the row, then, when the adapter has an item there and the service is
     * bound, hands the service this playlist and sends a play intent with the index. Without the
     * service nothing is sent.
     */
    private void playTrack(int itemIndex) {
        // The cursor moves even when nothing plays, so the row shows as current.
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem nextItem = null;
        if (adapter != null) {
            // The adapter's item decides whether to play; a row it cannot return is skipped
            // without a message.
            nextItem = (AudioItem) adapter.getItem(itemIndex);
        }

        // Auto-resume is switched off so the service starts from the intent rather than resuming
        // on its own.
        if (nextItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            // Dropped so the title view is looked up again when next set.
            titleView = null;
            // When not bound, the same play intent is used to bind; otherwise the controls are
            // redrawn now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * True for a non-null URL other than the last one that gave no metadata; a null URL never
     * counts as new.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and current index, in this activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and the list then restores to the top.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = firstVisible != -1 ? firstVisible : 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Player state and current track are stored only when there is a playlist.
                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playerState;
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putString("playerState", state.name());
                        editor.putInt("currentTrack", currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * Stores a new playlist built with the current modes as the manager's static playlist, then
     * sends the four resource array ids and the file name, and shows the spinner. The manager
     * answers with PLAYLIST_EXPANDED or an ERROR status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622080.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622080_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio622080/playlist_89";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // Set before the EXPAND intent is sent, so the manager finds the list to fill.
        Audio622080_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622080_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622080_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622080_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622080_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622080_playlist.json");
        // The manager saves the expanded list itself, so the EXPANDED handler does not save.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Before handing newList to the service, carries over the service's current track and playback
     * state. If the service holds a list that differs from this playlist and has another id,
     * nothing is handed over. Otherwise the index comes from the service list when it still points
     * at the playing item, or is looked up in newList by item and then by URI.
     */
    private void synchronizePlaylistService(Playlist newList) {
        if (audioService != null && newList != null) {
            // With no service list the new list is handed over as it is.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.verify();
                // Keep the service's current track selected in the new playlist.
                if (!serviceList.isEqualTo(playlist)) {
                    // A list of another id stays with the service untouched.
                    if (!serviceList.hasSameId(newList)) {
                        return;
                    }
                    // Trusted only when it still points at the item the service is playing.
                    int newIndex = serviceList.getCurrentIndex();
                    // Example: the service list's index 3 no longer holds the playing item, which
                    // sits at index 5 in newList, so 5 is selected; not found by item or URI gives
                    // -1 and newList's cursor stays.
                    if (newIndex == -1 || !AudioItem.areSame(serviceList.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newIndex = newList.indexOf(serviceItem);
                            if (newIndex == -1) {
                                newIndex = newList.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // Only an index newList accepts is applied.
                    if (newList.isValidIndex(newIndex)) {
                        newList.setCurrentIndex(newIndex);
                    }
                }
                // The playback state is copied even when the lists are equal.
                newList.playerState = audioService.getPlaybackState();
            }
            // The service gets the new list in every case that reaches here, including when it had
            // none.
            audioService.setPlaylist(newList);
            audioService.playerType = 0;
        }
    }

    /**
     * Only the read-write MEDIA_MOUNTED state counts; read-only media is rejected.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Creates the adapter on first use or swaps its playlist, gives it the cache service, runs a
     * cache sync and restores the scroll. It then runs any pending auto-play under the same
     * stopped-or-paused-elsewhere rule as the service connection.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter takes this activity as its row click and context menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio622080));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        // A new list needs its cache records checked against the disk.
        startCacheSync();
        // Scrolls back to the row saved by saveListPosition.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Auto-play needs both a playlist and the service; otherwise the requests wait for the
            // service connection.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on another playlist.
                // Example: an AutoPlayTrack of 2 with the player stopped plays row 2; with the
                // player playing, the request is dropped.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play nothing plays, and the flag is left as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Defers to the superclass only.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
