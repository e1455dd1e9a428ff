/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with per-track cache state kept by a bound AudioCacheService. The playlist comes
 * from one of two places: it is built at once from resource arrays, or, when the track types make
 * it expandable, it is loaded or expanded by Audio623399_PlaylistManager, whose broadcasts replace
 * the playlist field and pass it to the service. Service state reaches the screen through local
 * broadcasts and a one-second progress runnable, and CacheSyncTask checks each item's cache record
 * against files on disk and against the current track. Service bindings and broadcast receivers
 * are set up in onStart and released in onStop. Context menu entries set a track as a ringtone,
 * notification or alarm sound, share it, download it, or fetch track info for a managed dialog.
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
 * The activity handles clicks on the player control buttons itself, and it is also the adapter's
 * row-click and row context-menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateContextMenu(ContextMenu, int).
 */
public class Audio623399 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private static boolean firstRun = true;

    //region Private fields
    private int toolbarColor;
    /**
     * Mirrors the last text passed to setTrackTitle. It is saved in instance state, and several
     * places compare it with the no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the return value of bindService, so onStop unbinds the cache connection only when the
     * bind was accepted.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task is referenced here; startCacheSync cancels the previous one before
     * starting another, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, read from the live view in onSaveInstanceState and
     * applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are written by showTrackInfo, read by onPrepareDialog to fill the
     * dialog, and saved and restored across recreation so the dialog can be rebuilt with the same
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. While it is non-null the getting-info dialog is logically
     * open, so it is saved as a Parcelable and counts as showing after a restore.
     */
    AudioItem pendingItem;
    /**
     * The running info query; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask currentTask;
    /**
     * Uri of the last live stream whose info query failed. isNewSource compares against it so the
     * same stream is not queried again, and it survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track types require the playlist to be expanded by the playlist manager; this
     * enables saving on stop and reloading on restart.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification, and cleared the first time
     * refreshAdapter or the service connection looks at it, so auto-play is tried at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a refresh-spinner request made before the refresh menu item exists;
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean startProgress;
    /**
     * Whether the options menu keeps the refresh item at all.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo opens the info dialog until the user dismisses it; saved
     * so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoadTask playlistLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Only used as the argument of StationNames.getName when building the fallback share text.
     */
    int trackId = -1;
    /**
     * The pending* pair remembers a sound request across permission screens: the type is one of
     * the REQUEST_*_SOUND codes and pendingSoundType holds the playlist index. -1 in either means
     * nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingSoundType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Created lazily by showToast and then reused for every later message.
     */
    private Toast toast = null;
    /**
     * Starting value only; applyThemeColors replaces it with the toolbar theme's control color or
     * the toolbar swatch color.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested is set as soon as a bind
     * is issued, so a second onStart before the connection arrives does not bind twice; onStop
     * unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These feature switches gate both the context menu entries offered and the handling of the
     * matching selections.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Current phase of the blinking time label, flipped on each blinkTask tick.
     */
    private boolean blinkState = false;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper;
     * used to move dialog changes out of task callbacks and out of onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, read only on first creation; -1
     * means no requested track. It takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    //endregion

    //region Helpers

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Before Android M no special grant exists, so writing system settings counts as allowed; from
     * M on the user must grant it in system settings.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    private boolean hasPhoneRadio() {
        // A missing TelephonyManager is treated as having a phone radio; only an explicit
        // PHONE_TYPE_NONE reports no radio.
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage is mounted read-write; setAsSound refuses to run
        // otherwise.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    //endregion

    //region Overrides
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio623399_activity_title);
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
        // The parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen result is handled here. When the grant is now present and
        // a sound request is waiting, it is retried; on refusal the pending request is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // The retry goes through setSoundWithPermission, which may still have to ask
                    // for the storage permission before the sound can be set.
                    if (pendingPermissionType != -1 && pendingSoundType != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingSoundType);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingSoundType = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Each branch below needs audioService or playlist to be present and otherwise does
        // nothing or shows a toast.
        if (view != null) {
            Intent intent;
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play first hands this screen's playlist to the service, so pressing play
                    // makes the service switch to this list even if it was playing another one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is already playing this list, it moves between tracks itself.
                // Otherwise only the local cursor moves and the rows are redrawn, so nothing
                // starts playing.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, and the toast tells the user the new
                // state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // The menu item id carries the row position and the group id the action, which is how
        // onContextItemSelected finds both. Invalid positions produce an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);

                // Track info is offered only when the row has an item to describe.
                contextMenu.add(AUDIO_TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, because setAsSound rejects ringtones on
            // devices without one.
            if (ringtoneEnabled && hasPhoneRadio()) {
                contextMenu.add(AUDIO_RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(AUDIO_NOTIFICATION_SOUND_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(AUDIO_ALARM_SOUND_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(AUDIO_SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position stored by onCreateContextMenu.
        int position = menuItem.getItemId();

        // Items without a row position belong to the superclass.
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(menuItem);
        }

        // The group id picks the action; group ids not listed fall through to the superclass.
        switch (menuItem.getGroupId()) {
            case AUDIO_RINGTONE_MENU_GROUP:
                if (ringtoneEnabled) {
                    // Each sound type follows the same path: if system settings can be written, go
                    // straight to the storage-permission step; otherwise first send the user to
                    // the write-settings screen, and onActivityResult resumes the request.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_RINGTONE_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_SOUND, position);
                    }
                }
                break;

            case AUDIO_NOTIFICATION_SOUND_MENU_GROUP:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case AUDIO_ALARM_SOUND_MENU_GROUP:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
                    }
                }
                break;

            case AUDIO_DOWNLOAD_ALL_FOR_OFFLINE_MENU_GROUP:
                // Only remote, non-live tracks can be cached. A bound cache service queues the
                // download directly; otherwise the cache service is started with a DOWNLOAD intent
                // and AUTOPLAY false.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case AUDIO_DOWNLOAD_FOR_OFFLINE_MENU_GROUP:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.trackType.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next().
                        // Android returns the same PendingIntent for equal intents with the same
                        // code, so reused codes would let one download's auto-play intent
                        // overwrite another's.
                        final int requestCode = RequestCodes.next();
                        // Captured so the intent is built from the list and title as they were at
                        // selection time.
                        final Playlist playlistCopy = playlist;
                        final String itemTitle = item.title;

                        // This intent asks AudioService to play the chosen row of this playlist
                        // once the download finishes. It carries the playlist id, the playlist
                        // manager's action prefix and, when present, the track title.
                        Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                        if (playlistCopy != null) {
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio623399_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", itemTitle);
                        }

                        // The playlist manager's load intent for the saved JSON playlist travels
                        // inside the play intent as its own PendingIntent, with its own request
                        // code.
                        Intent loadIntent = Audio623399_PlaylistManager.createLoadIntent(this, "Audio623399_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        // started once the download completes
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // With a PendingIntent, the download is handed over either to the bound
                        // cache service or through a DOWNLOAD intent with AUTOPLAY true; without
                        // one, an error toast is shown.
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", item.uri);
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
                break;

            case AUDIO_REMOVE_OFFLINE_MENU_GROUP:
                // Removing the offline copy works with or without a bound cache service; unbound,
                // a DELETE intent carries the uri to the service.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if ( audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            case AUDIO_CANCEL_DOWNLOAD_MENU_GROUP:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case AUDIO_PLAY_MENU_GROUP:
            // Both play entries start the row with playTrack.
            case AUDIO_PLAY_OFFLINE_MENU_GROUP:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case AUDIO_RESET_PLAYBACK_MENU_GROUP:
                // Reset sets the track's stored position back to zero. For the service's current
                // track of this list it also seeks the player to 0 and turns off auto-resume. For
                // any other row the saved position is only cleared when the cache service is
                // bound.
                if (audioService != null && playlist != null) {
                    boolean reset = false;

                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        reset = true;

                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            reset = true;
                        }
                    }
                    // Rows are redrawn only when something was reset, so progress shown in a row
                    // refreshes.
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case AUDIO_PAUSE_MENU_GROUP:
                // Pause and stop only act on the row that is the service's current track in this
                // same playlist; for other rows the selection is consumed silently.
                if (audioService != null && playlist != null) {
                    Intent intent;
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case AUDIO_STOP_MENU_GROUP:
                if (audioService != null && playlist != null) {
                    Intent intent;
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case AUDIO_SHARE_MENU_GROUP:
                // Share builds text from the chosen row and hands it to a text/plain ACTION_SEND
                // intent. A missing playlist or item shows a toast instead and sends nothing.
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String nowPlaying = buildNowPlayingText(item);
                            // The app name fallback applies when buildNowPlayingText finds no title
                            // and no uri.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, trackId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

            case AUDIO_TRACK_INFO_MENU_GROUP:
                // Storing pendingItem and then showing the progress dialog starts the query,
                // because onPrepareDialog for that dialog launches the fetch task.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingItem = item;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every listed group reports the selection as handled, even when its guards skipped the
        // action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the local receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio623399_activity_title);

        // The player controls are inflated from a ViewStub. NO_ID keeps the id given in the
        // inflated layout, which onToolbarSwatchReady later looks up as R.id.music_controls.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are cached in fields because updatePlayControls toggles them
        // often; the other buttons only need their click listener.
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

        // Later methods such as onClick and updatePlayerUi call into recyclerView without a null
        // check, so the layout must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // showingAfterRestore becomes true when the info dialog was open or an info fetch was
        // pending; it makes the playlist load below use a max age of 0.
        boolean showingAfterRestore = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingAfterRestore = showingTrackInfo;
            // The key strings here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingAfterRestore = true;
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
                // Brings back the last status text shown in the title.
                setTrackTitle(statusText);
            }

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean playTrack = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The requested auto-play row is taken only on first creation, so a rotation does not
            // start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            playTrack = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first row is wanted only on a fresh launch not coming from a
        // notification.
        autoPlayPending = savedInstanceState == null && !playTrack;

        // When the playlist manager is idle the playlist is set up here. When it is already
        // loading, its later broadcast delivers the playlist instead.
        if (!Audio623399_PlaylistManager.isLoading(this)) {
            // the track types tell whether the playlist has to be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio623399_track_types, R.array.Audio623399_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age extra is 0 when track-info state is being restored, and otherwise
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                startPlaylistLoad(showingTrackInfo || showingAfterRestore ? 0 : 1000 * 60 * 60 * 24);
            } else {
                // A non-expandable playlist is built at once from the files, titles, descriptions
                // and track types arrays, with shuffle and repeat modes taken from the saved
                // preferences, and refreshAdapter shows it.
                Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
                pb.templateName = "Audio623399/playlist_149";
                Playlist.PlaylistExpander withResources = pb.fromResources(this, R.array.Audio623399_track_files, R.array.Audio623399_track_titles, R.array.Audio623399_track_descriptions, R.array.Audio623399_track_types);
                withResources.source = Playlist.Source.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.activityClassName = getClass().getName();
                playlist = withResources.build();
                refreshAdapter();
            }
        } else {
            // Only a fresh creation recomputes the flags here; after a restore the saved flags are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio623399_track_types, R.array.Audio623399_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner is requested now, but the refresh menu item does not exist yet, so
            // showRefreshProgress only sets startProgress for onCreateOptionsMenu.
            if ( Audio623399_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the control color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: showDialog creates each once and calls onPrepareDialog every
        // time it is shown, until removeDialog drops the cached instance.
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling only has an effect while a query runs. It then stops the
                        // task, forgets the item and removes the dialog, so the next showDialog
                        // builds a new one.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            case DIALOG_SHOWING_TRACK_INFO:
                // The info view is kept in a field so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear showingTrackInfo, so a later save
                                // does not record the dialog as open.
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
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is visible, the share item is forced onto the action bar with the share
        // icon; otherwise it is removed from the menu.
        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. Its reference lets
        // show/hideRefreshProgress expand or collapse its action view, and a spinner requested
        // earlier is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Ads are set up again in the same container used in onCreate.
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops a running info query and the blink timer and drops the service reference before
        // the activity goes away.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTask.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Items that leave handled false go to the superclass. The shuffle items apply their mode
        // first and are then passed on as well.
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // This entry only ever shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                // The scroll position is saved first, so refreshAdapter can scroll back to it when
                // the expanded playlist arrives.
                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.share: {
                String message = "";

                // With a prepared player the message is "listening to" plus the now-playing text,
                // unless that text is empty or equals no_track, followed by the uri for remote
                // items. Otherwise the playlist's current item is described by
                // buildNowPlayingText.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                // An empty message falls back to the station name for trackId.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, trackId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items only count as handled when a playlist exists; otherwise they go
                // to the superclass.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause keeps the stored scroll position and current track up to date for
        // restoreListIndex.
        saveListState();

        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs each time the info dialog is shown. The title falls back to track_has_no_title, and
        // each of the five optional sections (artist, album, year, stream details, description)
        // shows its heading, divider and text only when its string is non-empty; otherwise all
        // three become GONE.
        if (id == DIALOG_SHOWING_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    textView.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the ScrollView's
                        // content has its measured height and the restored offset can be reached.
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // For the progress dialog, this is where the query for pendingItem starts; its
            // callbacks end in showTrackInfo.
            if (pendingItem != null) {
                final AudioItem itemCopy = pendingItem;
                // Live streams are queried through ShoutcastInfoTask, but only when their uri is
                // not the one recorded in lastBadHtml; a known bad stream goes straight to empty
                // info.
                if (itemCopy.trackType.isLiveStream()) {
                    if (isNewSource(itemCopy.uri)) {
                        pendingItem = itemCopy;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoUpdated(final StreamMetadata trackInfo) {
                                // A failed query gives StreamMetadata.empty().
                                if (trackInfo == StreamMetadata.empty()) {
                                    onStreamInfoFailed(itemCopy.uri);
                                    return;
                                }
                                showTrackInfo(itemCopy, trackInfo);
                            }

                            // Records the failing uri, then shows the dialog with empty info.
                            public void onStreamInfoFailed(String source) {
                                // remember the source so it is not queried again
                                lastBadHtml = source;
                                showTrackInfo(itemCopy, StreamMetadata.empty());
                            }
                        };

                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        currentTask = task;

                        task.execute(new String[]{itemCopy.uri});
                    } else {
                        showTrackInfo(itemCopy, StreamMetadata.empty());
                    }
                } else {
                    // Non-live items use StreamInfoTask for remote uris and AssetInfoTask for
                    // files bundled in the app's assets; every result is passed to showTrackInfo.
                    pendingItem = itemCopy;
                    final TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfoUpdated(StreamMetadata trackInfo) {
                            showTrackInfo(itemCopy, trackInfo);
                        }

                        public void onFailure(String source) {
                            showTrackInfo(itemCopy, StreamMetadata.empty());
                        }
                    };

                    if (itemCopy.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        currentTask = assetTask;
                        try {
                            final String path = itemCopy.uri;
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty, e.g. folder "music" and uri "a.mp3" give "music/a.mp3".
                            final String qualified = (playlist != null && playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" : "") + path;
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // below then ends the query.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(qualified)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // On failure the query state is cleared, and a posted runnable removes
                            // the progress dialog and shows the item's own title and description
                            // with empty info.
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        showTrackInfo(itemCopy, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        currentTask = task;

                        task.execute(new String[]{itemCopy.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the dialog is removed after
                // this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current shuffle mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int subItemId;
                Playlist.ShuffleMode mode = getShuffleMode();
                subItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subItem = subMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int subItemId;
                Playlist.RepeatMode mode = getRepeatMode();
                // Any repeat mode that is not listed is shown as OFF.
                switch (mode) {
                    default:
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the REQUEST_*_SOUND values that setSoundWithPermission passes
        // as permission request codes. On a grant the saved row index is set as the matching sound
        // type; a refusal does nothing.
        switch (requestCode) {
            case REQUEST_RINGTONE_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after any result, granted or not, so a stale index is
        // never reused.
        pendingPermissionType = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the stored status decides the next step when returning to the
        // screen: EXPANDED starts a new expansion, SAVED loads the saved file with a one-day
        // (86,400,000 ms) max age, and any other status changes nothing.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio623399_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }  else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(1000 * 60 * 60 * 24);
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
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here are the ones onCreate reads back.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is open;
        // otherwise no offset is written and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playback mode is refreshed from preferences every time the screen starts.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // bindRequested is set before binding so repeated onStart calls before the connection
        // arrives do not issue a second bind.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's result, so a refused bind is retried on the next onStart.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and clears the field, so start/stop cycles never register the same
        // receiver twice.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio623399.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio623399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio623399.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio623399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio623399.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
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

        // Until the service connects, audioService can still be null, and the player area then
        // shows the idle state.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio623399_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding whenever a bind was at least requested, then clearing both flags, lets the
        // next onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping the cached views makes the next lookups fetch them again; a null trackTitleView
        // also lets updatePlayerUi replace the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int themeColor) {
        // -1 means no swatch color was found, and the controls background is then left alone. The
        // theme colors are applied in either case.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Uses audio_main as the layout, which must contain the controls stub, the recycler and
        // the ad container used in onCreate.
        setContentView(R.layout.audio_main);
    }
    //endregion

    //region Private methods
    private String buildNowPlayingText(AudioItem item) {
        // With title "Song", artist "Band", no album and year "1999", the text is "Song (Band,
        // 1999)". With only an album it is "Song (LP)". When isRemote() is true, the uri follows
        // after a space. Without a title, the uri alone is used. A non-empty result is wrapped in
        // the listening_to string, and an empty one is returned as "".
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveAlubm = false;
                boolean haveArtist = false;
                boolean haveYear = false;
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                if (album != null && album.length() > 0) {
                    haveAlubm = true;
                }
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }
                if (haveArtist || haveAlubm || haveYear) {
                    nowPlayingText += " (";
                    if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveAlubm) {
                            nowPlayingText += ", " + album;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (haveAlubm) {
                            nowPlayingText += album;
                            if (haveYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (haveYear) {
                            nowPlayingText += year;
                        }
                    }
                    nowPlayingText += ")";
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Hands a new playlist to the service while keeping the service's current track selected. A
     * service playlist with a different id is left in place and the method returns. With the same
     * id, the selected index is carried over or found again. A service without a playlist simply
     * receives the new one.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.verify();

                // This compares with the playlist field, which every caller shown passes as
                // newPlaylist; when they are equal, no index remapping is needed.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    int selectedIndex = audioPlaylist.getCurrentIndex();
                    // If the service's selected index no longer points at its current item, the
                    // item is looked up in the new list by item and then by uri. E.g. the current
                    // track moved from index 3 to 5 gives selectedIndex 5; a track no longer
                    // present gives -1, and the index is left unchanged.
                    if (selectedIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            selectedIndex = newPlaylist.indexOf(item);
                            if (selectedIndex == -1) {
                                selectedIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selectedIndex)) {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                }

                // The new playlist takes over the service's playback state, so rows show the right
                // playing or paused marker.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * The new repeat mode goes to the service, the local playlist, the indicator and the
     * preferences, where it is stored by enum name under REPEAT_MODE. commit writes synchronously,
     * so getRepeatMode reads the new value at once.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only the control button shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders the local playlist right away.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        {
            Playlist audioPlaylist = null;
            if (audioService != null) {
                audioPlaylist = audioService.getPlaylist();
            }

            if (audioPlaylist != null) {
                audioPlaylist.shuffleMode = shuffleMode;
                // The service's playlist is shuffled separately only when it is a different
                // instance from the local one, so one shared list is not shuffled twice; with no
                // local playlist it is always shuffled.
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                        && (playlist != null ? !audioPlaylist.isSameInstance(playlist) : true)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name under PLAYLIST_MODE, which loadShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void applyThemeColors(int color) {
        // -1 asks for the toolbar theme's control color; if the theme attribute is missing,
        // primaryColor keeps its earlier value.
        if (color == -1) {
            final int themeResId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // The secondary color is an inactive shade of the primary when the toolbar theme exists,
        // and equals the primary otherwise.
        secondaryColor = primaryColor;

        final int themeResId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, themeResId), primaryColor);
        }

        // Play, pause, previous, next and the time and title texts get the primary color. The
        // shuffle and repeat indicators get the secondary color until their update methods recolor
        // an active mode.
        ImageView view;
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Starts a background expansion of the playlist: an unexpanded template playlist is handed to
     * the manager through its static setter, and the EXPAND intent carries the resource array ids
     * and the file to save to afterwards. The result arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev731714.app796868.Audio623399.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio623399_PlaylistManager.class);

        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        pb.templateName = "Audio623399/playlist_149";
        pb.source = Playlist.Source.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.activityClassName = getClass().getName();
        Audio623399_PlaylistManager.setCurrentPlaylist(pb.build());

        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623399_track_files);
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623399_track_titles);
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623399_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623399_track_types);

        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio623399_playlist.json");
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshProgress();
    }

    private SharedPreferences getPrefs() {
        // Repeat and shuffle modes live in this private preferences file, separate from the
        // activity preferences that hold the scroll position.
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns null only when no preferences object exists; then the mode comes
        // from the playlist, the service, or OFF, in that order.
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Same fallback order as getRepeatMode, ending in SEQUENTIAL.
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

    private String getSoundTypeName(final int type) {
        int resId;
        switch (type) {
            default:
                // Only the three RingtoneManager types have names; any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
        }

        return getString(resId);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as OFF. A stored name that is no constant of the enum makes
            // valueOf throw IllegalArgumentException.
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as SEQUENTIAL, and an unknown stored name makes valueOf throw.
            String shuffle = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffle);
        }

        return shuffleMode;
    }

    /**
     * Moves the local cursor to the row and, when the adapter has an item there and the service
     * exists, hands the service this playlist and sends its play action with the row index.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            // Auto-resume is turned off for an explicit play.
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view lets updatePlayerUi take the new track's now-playing
            // text.
            trackTitleView = null;
            // If the connection was lost, the play intent is reused to bind again, and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call and given the new playlist on later calls.
        // Either way it then receives the current cache service, which may still be null, and a
        // cache sync starts.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio623399));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        startCacheSync();

        // Scrolls back to the row saved by saveListState.
        restoreListIndex();

        // Auto-play runs at most once: the flags are cleared even when the service state means
        // nothing is started. Here a track only starts when audioService.isStopped() is true, or
        // the service is paused on a different playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Stores the pending request and asks for confirmation. OK opens the system write-settings
     * screen for this package, and its result returns to onActivityResult with
     * REQUEST_WRITE_SETTINGS. Cancel, back or any other button drops the request.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int index) {
        pendingPermissionType = permissionType;
        pendingSoundType = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingSoundType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingSoundType = -1;
                    }
                }
        );
    }

    private void restoreListIndex() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Uses the activity's own preferences; a missing key scrolls to row 0.
            int firstVisibleListItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleListItem);
            }
        }
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, which must be set
     * before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio623399.PlaylistManager.action.SAVE", null, this, Audio623399_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio623399_playlist.json");
        Audio623399_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, e.g. a list
            // shorter than one row.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // playerState is dereferenced here, so a playlist saved by this method
                        // must carry a non-null state.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist exists, the index is valid and holds
     * an item, the item is not a live stream, and for ringtones a phone radio exists. Each failure
     * shows its own toast. On a device without telephony an alarm or notification sound is still
     * allowed, but a ringtone is refused.
     */
    private void setAsSound(final int index, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // SetRingtoneService gets the item, the playlist folder and the sound
                        // type; its results arrive as broadcasts for SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The request is stored first so the permission result can finish it later. Without the
     * storage permission, either a rationale dialog or the system request runs, with
     * permissionType as request code. With it, the sound is set at once and the pending state
     * cleared.
     */
    private void setSoundWithPermission(final int permissionType, final int index) {
        pendingPermissionType = permissionType;
        pendingSoundType = index;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingSoundType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType is used as request code so
                                        // onRequestPermissionsResult can tell which sound type was
                                        // asked for.
                                        ActivityCompat.requestPermissions(Audio623399.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingSoundType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            // Any other permissionType sets nothing but still clears the pending state.
            switch (permissionType) {
                case REQUEST_RINGTONE_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingSoundType = -1;
        }
    }

    private void setCurrentTimeText(final String formattedText) {
        // The time views are looked up lazily and cached; a missing view just skips the update.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedText);
        }
    }

    private void setTotalTimeText(final String formattedText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedText);
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is updated even when no title view exists, so the saved state still has the
        // latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener handler, final DialogInterface.OnCancelListener cancelHandler) {
        // One listener serves both buttons; callers tell them apart by the button id.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create();
        alertDialog.show();
    }

    private void showRefreshProgress() {
        // With the menu item present the action view is expanded now; otherwise startProgress is
        // set and onCreateOptionsMenu expands it once the item exists.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // startProgress is cleared even without a menu item, so a spinner requested earlier is not
        // shown later.
        startProgress = false;
    }

    private void resetTitleBlink() {
        // Stops the blinking and forces the current time back to visible; nothing happens until
        // the time view has been looked up.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(final String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            // One Toast instance is reused, and each message replaces its text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * May be called from a task callback, so only the field clearing happens here. The dialog work
     * is posted to the handler and runs on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutCastDetails = "";
                    // Only a live stream's real info adds its song to the title, after a blank
                    // line, and fills the listener statistics. Otherwise only the item title is
                    // shown.
                    boolean hasInfo = trackInfo != null && trackInfo != StreamMetadata.empty();
                    if (hasInfo && item.trackType.isLiveStream()) {
                        String separator = System.getProperty("line.separator");
                        String desc = trackInfo.getSongTitle();
                        if (desc.length() > 0) {
                            trackInfoTitle = item.title + separator + separator + desc;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status is shown as online, 0 as offline.
                        int status = (trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutCastDetails = getString(status) + separator
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutCastDetails;

                    // Artist, album and year come from a file's tags; left empty, onPrepareDialog
                    // hides their rows.
                    trackInfoArtist = hasInfo ? trackInfo.artist : "";
                    trackInfoAlbum = hasInfo ? trackInfo.album : "";
                    trackInfoYear = hasInfo ? trackInfo.year : "";
                    // The description always comes from the playlist item, not from the fetched
                    // info.
                    trackInfoDescription = item.description;

                    // New info starts scrolled to the top and is marked as showing before the
                    // dialog opens, so onPrepareDialog fills it.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOWING_TRACK_INFO);

                    isNewSource(item.uri);
                }
            });
        }
    }

    private boolean isNewSource(String source) {
        // A null source is never new; any other uri is new unless it is the one that failed last.
        return source != null && !source.equals(lastBadHtml);
    }

    private boolean isPlayingThisPlaylist() {
        // Compares playlist ids, not instances, so a service holding another copy of this list
        // still counts.
        return (audioService != null
                && playlist != null
                && playlist.hasSameId(audioService.getPlaylist()));
    }

    /**
     * The manager receives the file name and the maximum accepted age in milliseconds; its answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(final long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio623399.PlaylistManager.action.LOAD", null, this, Audio623399_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio623399_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void updatePlayControls(boolean isPlaying) {
        // Pause is shown only when playing and the service is on this list; e.g. while another
        // screen's list plays, this screen shows play.
        boolean inProgress = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(inProgress ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // ONE_TRACK shows the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted with the
            // primary color, OFF and any other mode with the secondary one.
            switch (repeatMode) {
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Called when the service connects, after state changes and on start. With no service, or with
     * the service on another list, the controls go idle: disabled seek bar, 0:00 times, the
     * no_track title and redrawn rows.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayControls(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                // The seek bar range is the track duration, so progress values and seekTo both use
                // the service's position units.
                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text replaces the title only when no title view is
                // cached or the current text is empty or no_track, so an error message stays
                // visible.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                // A position of -1 means the player reports none, and the bar and time show 0.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // While playing, progressUpdater takes over after one second and keeps
                    // refreshing the bar.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count. The service seeks only when it plays this list, but
                    // the time label follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // After a prepared or unprepared refresh, play and pause follow the service's playing
            // flag.
            updatePlayControls(audioService.isPlaying());
        }
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE only changes the tint to primary; the other modes also reset the icon and
            // use the secondary tint.
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }
    //endregion

    //region Private const fields
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Ids of the managed dialogs passed to showDialog and removeDialog.
     */
    private static final int DIALOG_SHOWING_TRACK_INFO = 2;
    /**
     * Group ids of context menu entries; the item id of each entry is the row position.
     */
    private static final int AUDIO_RINGTONE_MENU_GROUP = 1;
    private static final int AUDIO_NOTIFICATION_SOUND_MENU_GROUP = 2;
    private static final int AUDIO_ALARM_SOUND_MENU_GROUP = 3;
    private static final int AUDIO_SHARE_MENU_GROUP = 4;
    private static final int AUDIO_TRACK_INFO_MENU_GROUP = 6;
    private static final int AUDIO_DOWNLOAD_FOR_OFFLINE_MENU_GROUP = 11;
    private static final int AUDIO_DOWNLOAD_ALL_FOR_OFFLINE_MENU_GROUP = 12;
    private static final int AUDIO_CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int AUDIO_PLAY_MENU_GROUP = 14;
    private static final int AUDIO_PLAY_OFFLINE_MENU_GROUP = 15;
    private static final int AUDIO_PAUSE_MENU_GROUP = 16;
    private static final int AUDIO_STOP_MENU_GROUP = 17;
    private static final int AUDIO_RESET_PLAYBACK_MENU_GROUP = 18;
    private static final int AUDIO_REMOVE_OFFLINE_MENU_GROUP = 19;
    /**
     * Request code for the write-settings screen, handled in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These codes serve as pendingPermissionType values and as runtime-permission request codes.
     */
    private static final int REQUEST_RINGTONE_SOUND = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    //endregion

    //region Service connections
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is taken from the binder's reference, so it can be null, and
            // later uses check for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            // A service paused on this list stops the time label from blinking.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.stop();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty list with the same id wins: this screen adopts
                // that instance, so both share its index and state. A service with an empty list
                // or none gets this screen's list. A non-empty list with another id is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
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
                // As in refreshAdapter, auto-play here looks at the service state.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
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
            // The indicators reflect the stored modes now that the service can also supply them.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service first selects audio_cache.dat, then merges Audio623399_cache.dat
            // into it, in that order, before the sync task reads its records.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio623399_cache.dat");
            // The rows show the tracks' cache state.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            // A sync runs right away so the rows reflect the freshly merged cache state.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the cache service gone, CacheSyncTask finds it null and makes no changes.
            audioCacheService = null;
            playlistLoadTask = null;
        }
    };
    //endregion

    //region Broadcast receivers
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file is checked against the files on disk; any other change redraws
            // the rows' cache state.
            if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            } else if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }
    /**
     * Registered in onStart and unregistered and cleared in onStop, like the other receivers.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        // cancel(true) only asks the running task to stop; its loop checks isCancelled between
        // items, and onPostExecute skips the redraw for a cancelled task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // outer must be set before execute, because doInBackground reads the playlist and services
        // through it.
        cacheTask.outer = this;
        cacheTask.execute();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this list, so another screen's
            // playback does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf throws for
                // null or unknown names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        // Paused shows play and stops blinking.
                        updatePlayControls(false);
                        if (blinkTask != null) {
                            blinkTask.stop();
                        }
                        break;
                    case Playing:
                        // Playing refreshes the whole player area, which also restarts the
                        // progress updates.
                        updatePlayerUi();

                        updatePlayControls(true);
                        resetTitleBlink();
                        break;
                    case Preparing:
                        // Preparing shows the new track's title and pause and resets progress to
                        // 0.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets progress and blanks the title, unless it already reads
                        // no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows are redrawn after any state change so their playing markers update.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int newPosition = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the player is stopped and the title is not
                // no_track, the title is blanked instead, matching the Stopped handling.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                // Player errors replace the title text; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio623399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service's
                // list with the old one: true when the service has no list or the same id.
                boolean playImmediately = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist)));

                // fetch the used shuffle and repeat modes to re-apply to the newly loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio623399_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved back right away, now carrying the current repeat
                    // and shuffle modes.
                    savePlaylist();

                    if (playImmediately) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlayerUi();
                    // As on connection, a service paused on this list stops the blinking.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio623399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, an expansion is started instead.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio623399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion ends like loading, but without saving here, since the expand request
                // already asked the manager to save afterwards; the spinner is hidden even when no
                // playlist came back.
                boolean playImmediately = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist)));

                // fetch the used shuffle and repeat modes to re-apply to the newly loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio623399_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playImmediately) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev731714.app796868.Audio623399.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev731714.app796868.Audio623399.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the spinner; other error statuses are ignored. The
                // STATUS extra must name a PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
    //endregion

    //region Runnables
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips the current-time label between visible and invisible; it does
                // nothing until the view has been looked up.
                currentTimeView.setVisibility((blinkState ? View.VISIBLE : View.INVISIBLE));
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the seek bar and the current time every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Refreshes the bar and time, then schedules itself again after 1000 ms only while the
            // service is playing, so the loop ends on pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means no position is known; the time then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    //endregion

    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist, services and recycler the task reads; it must be set before
         * execute.
         */
        Audio623399 outer;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean doFinalNotify = false;

            // Works on the playlist instance present when the task started, even if the field is
            // replaced meanwhile.
            Playlist currentPlaylist = outer.playlist;
            if (currentPlaylist != null && outer.audioCacheService != null) {
                // Each item's cache record is checked against the files on disk and, while the
                // service is known, against the playing track. The result is true when any record
                // changed, and only then does onPostExecute redraw the rows.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isDownloaderEnabled();
                AudioService playerService = outer.audioService;
                if (playerService != null) {
                    // Only when the service plays this list can a row be the current track.
                    boolean playThisPlaylist = currentPlaylist.hasSameId(playerService.getPlaylist());
                    AudioItem currentItem = (playThisPlaylist ? playerService.getCurrentItem() : AudioItem.empty());
                    int playlistSize = currentPlaylist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        boolean isCurrentTrack = item.isSameTrack(currentItem);
                        boolean needNotify = false;
                        if (outer.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = outer.audioCacheService.getCacheItem(uri);
                            // A record marked downloaded is kept only when caching is on and its
                            // file exists in the cache directory. Otherwise it is marked not
                            // completed; e.g. an empty fileName or caching turned off counts as
                            // missing.
                            if (cacheItem.downloaded) {
                                boolean cacheExists = cacheEnabled && outer.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                if (cacheExists) {
                                    File f = new File(outer.audioCacheService.getCacheDirectory(), cacheItem.fileName);
                                    cacheExists = f.exists();
                                }
                                if (!cacheExists) {
                                    outer.audioCacheService.setCompleted(uri, false);
                                    needNotify = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheExists = cacheEnabled && outer.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                if (cacheExists) {
                                    File f = new File(outer.audioCacheService.getCacheDirectory(), cacheItem.fileName);
                                    cacheExists = f.exists();
                                }
                                if (cacheExists) {
                                    outer.audioCacheService.setCompleted(uri, true);
                                } else {
                                    outer.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needNotify = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With the downloader on, queued remote non-live tracks are handed to
                            // the download queue again.
                            if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.trackType.isLiveStream()) {
                                    outer.audioCacheService.queueDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING marker on a row that is not the service's
                                // current track of this list is downgraded to STOPPED.
                                if (!playThisPlaylist || !isCurrentTrack) {
                                    outer.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needNotify = true;
                                }
                            }
                        }
                        // The current track's record follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (playThisPlaylist && isCurrentTrack) {
                            if (playerService.isPlaying()) {
                                if (playerService.isStreaming()) {
                                    outer.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    outer.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                needNotify = true;
                            } else if (playerService.isPaused()) {
                                outer.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                needNotify = true;
                            }
                        }
                        if (needNotify) {
                            doFinalNotify = true;
                        }
                    }
                } else {
                    // Without a player service only the file checks run; records that are
                    // unchanged skip the notify flag through continue.
                    int playlistSize = currentPlaylist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (outer.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = outer.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cacheExists = cacheEnabled && outer.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                    if (cacheExists) {
                                        File f = new File(outer.audioCacheService.getCacheDirectory(), cacheItem.fileName);
                                        cacheExists = f.exists();
                                    }
                                    if (!cacheExists) {
                                        outer.audioCacheService.setCompleted(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = cacheEnabled && outer.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                    if (cacheExists) {
                                        File f = new File(outer.audioCacheService.getCacheDirectory(), cacheItem.fileName);
                                        cacheExists = f.exists();
                                    }
                                    if (cacheExists) {
                                        outer.audioCacheService.setCompleted(uri, true);
                                    } else {
                                        outer.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                doFinalNotify = true;
                            }
                        }
                    }
                }
            } else if (outer.playlist != null) {
                AudioCacheService audioCacheService = outer.audioCacheService;
            }

            return doFinalNotify;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean doFinalNotify = (Boolean) result;
            // onPostExecute runs on the main thread, where adapter notification has to happen; a
            // cancelled task or an unchanged cache causes no redraw.
            if (!isCancelled() && doFinalNotify) {
                if (outer.recyclerView != null) {
                    RecyclerView.Adapter adapter = outer.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
