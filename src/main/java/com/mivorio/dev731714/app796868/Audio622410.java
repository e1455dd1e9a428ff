/*
 * Shows one fixed set of audio tracks as a list and drives their playback through a bound
 * AudioService, while a bound AudioCacheService tracks each row's download state. The list is
 * built either straight from resource arrays or, when it is expandable, by
 * Audio622410_PlaylistManager. That manager is started with LOAD, EXPAND or SAVE intents and
 * answers with local broadcasts that swap in a new Playlist. Both services are bound in onStart
 * and released in onStop, and four LocalBroadcastManager receivers registered over the same span
 * feed service, cache and manager events back into the seek bar, title, buttons and rows. Shuffle
 * and repeat modes live in shared preferences and are copied onto both the activity's and the
 * service's playlists. A per-track context menu can set a track as a ringtone, notification or
 * alarm sound after a two-stage permission flow, share it, show its info in a dialog, or drive
 * downloads.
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

/**
 * Implements the transport-button click handler and the adapter's row-click and row-context-menu
 * callbacks. Much of its state (playlist, the two services, the track-info fields) is read by
 * several callbacks, so the order of onCreate, onStart and the two service connections decides
 * what is non-null at each point.
 */
public class Audio622410 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One checker instance is shared by every instance of this activity and is consulted only
     * through isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /*
     * Default specific preferences
     */
    private boolean ringtoneEnabled = true;
    /**
     * Together with ringtoneEnabled above, these flags decide which entries onCreateContextMenu
     * adds and whether onContextItemSelected acts on a chosen entry. The ringtone entry also needs
     * hasTelephony to be true.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share item as an always-visible action or
     * removes it.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Holds the visibility the blinker applies on its next tick, and is flipped after each tick,
     * so the current-time view alternates between shown and hidden.
     */
    private boolean titleVisible = false;

    /**
     * Created with the activity, so posted runnables run on the main thread. Task callbacks and
     * failure paths use it to change dialogs outside the call that triggered them.
     */
    private final Handler handler = new Handler();
    /**
     * Inflated in onCreateDialog(2) and kept so that onPrepareDialog can fill its text views and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;

    /**
     * Playlist state information.
     */
    private Playlist playlist;

    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until setCurrentTimeText has looked up the view. Starting from
            // titleVisible false, the first tick hides the time and sets the flag to true, and the
            // next tick shows it again.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Display rotation when the activity was created.
     */
    private int displayRotation = -1;

    /**
     * Track to play as soon as the playlist is ready. Initial
     * value is -1, meaning "no track to play".
     */
    private int autoPlayTrack = -1;

    /**
     * Stays -1 here. It is passed to StationNames.getName to build the fallback share text when no
     * track text can be built.
     */
    int defaultArtId = -1;
    private int toolbarColor;
    /**
     * These two fields use -1 for "no request". They carry the chosen sound group (1 to 3) and the
     * track index across the system settings screen and the permission dialogs, and every way out
     * of that flow sets both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    @Override
    public String[] getParentClassNamesArray() {
        // The base activity receives its parent activity class names from this string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622410_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the fixed key "material".
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must contain the music-controls ViewStub, the recycler with id
        // R.id.recycler and the ad layout, because onCreate looks all three up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, allowing a saved copy no
     * older than maxAge milliseconds. The outcome arrives later through PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one triggers expandPlaylist. Callers
     * pass either 0 or 24*60*60*1000 = 86,400,000 ms, which is one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev731714.app796868.Audio622410.PlaylistManager.action.LOAD",
                null,
                this,
                Audio622410_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622410_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // Sent as a one-shot startService command rather than a bind, so the load goes on even if
        // this activity stops before the reply comes.
        this.startService(intent);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 belongs to the write-settings screen opened by
        // requestSettingsPermission. That screen reports no useful result code, so the permission
        // is checked again directly here.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // If the permission is now granted and a request is still pending, the flow goes
                // on to the storage-permission step. If it was not granted, the pending request is
                // dropped.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    ensureWritePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored, so that getId is never called on null.
        if (v == null) {
            return;
        }
        final int viewId = v.getId();
        // The activity's playlist is handed to the service before the play command, so the service
        // plays this list. The track is the playlist's current index, or 0 when there is no
        // playlist. Without a connected service the tap does nothing.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra(
                        "com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                        "com.mivorio.dev731714.app796868.extra.PLAYER_TYPE",
                        0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service already holds a playlist with this list's id, the service moves to
            // the previous track itself. Otherwise only the local cursor moves and the rows are
            // redrawn to mark the new current track, and nothing starts playing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        Audio622410.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Mirrors the previous-track branch. Locally the cursor advances with trigger MANUAL,
            // and without a playlist a toast explains the failure.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceTrigger.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        Audio622410.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between exactly two states and confirms the new state
            // with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. For example, one tap from OFF
            // repeats the current song, and two taps repeat all songs.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int track) {
        // A negative position such as -1 is not a track and is ignored.
        if (track < 0) {
            return;
        }
        playTrack(track);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int track) {
        // Each entry's item id carries the track index and its group id carries the action, so
        // onContextItemSelected can recover both from the chosen MenuItem. Groups: 6 info, 1
        // ringtone, 2 notification sound, 3 alarm sound, 4 share. Without a playlist, or for an
        // invalid index, no entries are added.
        if (playlist == null || !playlist.isValidIndex(track)) {
            return;
        }
        AudioItem item = playlist.getItem(track);
        // When the item cannot be read, the header falls back to a generic title and the
        // track-info entry is left out.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, track, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is hidden on devices that hasTelephony reports as having no phone
        // radio.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, track, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index placed there by onCreateContextMenu. An id of -1 does not
        // come from these entries, so it goes to the base class.
        int track = item.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // Ringtone flow: without write-settings access, requestSettingsPermission opens
                // the settings screen and onActivityResult(50) resumes into ensureWritePermission.
                // With access, ensureWritePermission runs straight away. The group number 1 is
                // also the permission request code used later.
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(1, track);
                    } else {
                        ensureWritePermission(1, track);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(2, track);
                    } else {
                        ensureWritePermission(2, track);
                    }
                }
                break;
            case 3:
                // Group 3 (alarm) keeps code 3 through the permission steps and is turned into
                // sound type 4 only when setTrackAsSound is called.
                if (alarmSoundEnabled) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(3, track);
                    } else {
                        ensureWritePermission(3, track);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            // An item with no title and an empty URI yields "", and then the
                            // station-name fallback becomes the share message.
                            final String defaultShareBuilder = buildListeningText(audioItem);
                            String message = defaultShareBuilder.length() == 0 ? getString(R.string.listening_to, StationNames.getName(Audio622410.this, defaultArtId)) : defaultShareBuilder;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(
                                    Audio622410.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                Audio622410.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    // The chooser is started only when a message was built. Each failure path
                    // above has already shown its toast.
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        // pendingItem must be set before showDialog(3), because onPrepareDialog(3)
                        // reads it to choose and start the info task.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    // Download-and-play is offered only for cacheable items that are not live
                    // streams. Other items fall through to return true without doing anything.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // Because PendingIntent matching ignores extras and flags 0 return an
                        // existing match unchanged, a shared code could hand back an earlier
                        // intent with another track's extras.
                        int autoplayCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        Intent playTrackIntent = new Intent(
                                "com.mivorio.dev731714.app796868.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playTrackIntent.putExtra(
                                "com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
                                track);
                        playTrackIntent.putExtra(
                                "com.mivorio.dev731714.app796868.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            playTrackIntent.putExtra(
                                    "com.mivorio.dev731714.app796868.extra.PLAYLIST_ID",
                                    currentPlaylist.id
                            );
                        }
                        playTrackIntent.putExtra(
                                "com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio622410_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playTrackIntent.putExtra(
                                    "com.mivorio.dev731714.app796868.extra.TITLE",
                                    title
                            );
                        }
                        // The load intent for this activity's JSON playlist travels inside the
                        // play intent as its own PendingIntent, created under a second fresh
                        // request code.
                        Intent getPlaylistIntent = Audio622410_PlaylistManager.createLoadIntent(
                                Audio622410.this,
                                "Audio622410_playlist.json");
                        playTrackIntent.putExtra(
                                "com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        Audio622410.this,
                                        RequestCodes.next(),
                                        getPlaylistIntent,
                                        0));
                        PendingIntent playIntent = PendingIntent.getService(
                                Audio622410.this,
                                autoplayCode,
                                playTrackIntent,
                                0
                        );
                        if (playIntent != null) {
                            // A bound cache service gets the download request directly, with the
                            // play PendingIntent to fire afterwards. Otherwise a DOWNLOAD intent
                            // with AUTOPLAY true and the same PendingIntent starts the cache
                            // service.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    Audio622410.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // Queues a plain download with no autoplay. When the cache service is not
                        // bound, the request is sent as a DOWNLOAD intent with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback, so while
                // unbound the entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 behave exactly like tapping the row.
            case 15:
                playTrack(track);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause acts only when the service's playlist has this list's id and the chosen
                // track is the current one. Auto-resume is switched off first.
                if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(track)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Same guard as pause, but sends the stop action.
                if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(track)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Rewind to the start. For the current track of this playlist, the player
                    // seeks to 0 and the cached position is reset too. For any other track, only
                    // the cached position is reset, which needs a bound cache service; without one
                    // nothing changes and the rows are not redrawn.
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(track)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(track), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUri(track), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        Intent intent;
                        // Deletes the cached copy through the bound service, or through a DELETE
                        // intent that starts the cache service when it is not bound.
                        if (cacheService == null) {
                            intent = new Intent(
                                    "com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class, whose result is returned. Every handled
                // group returns true.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here because onStart, which always runs after onCreate, registers all four
        // receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622410_activity_title);

        // The playback controls are injected through a ViewStub so they come from the
        // music_controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id declared in its own layout, rather than
            // being given the stub's inflatedId.
            stub.setInflatedId(View.NO_ID);
            View inflatedStub = stub.inflate();
            if (inflatedStub == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are looked up only once here, and updatePlayPauseButtons reuses them
        // later.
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The track list is not null-checked, so the layout must contain R.id.recycler. Fixed size
        // tells RecyclerView that adapter changes never change its own size, so such changes skip
        // a full relayout.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Becomes true when a track-info fetch was in progress at save time. In that case the
        // playlist is loaded with a maximum age of 0.
        boolean saveStateShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // Use saved instance state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            saveStateShowingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text at once, before either service has connected.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restoring refreshPending lets onCreateOptionsMenu show the spinner again once the
            // refresh item exists.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean wasNotification = false;
        final Intent createIntent = getIntent();
        if (createIntent != null) {
            // -1 means no track was requested. The value is used and cleared by refreshTrackList
            // or by playerConnection, whichever first finds both a playlist and a service.
            this.autoPlayTrack = createIntent.getIntExtra("AutoPlayTrack", -1);
            wasNotification = createIntent.getBooleanExtra("fromNotification", false);
        }

        // Start playback automatically on a fresh launch that did not come from the notification
        this.autoPlayPending = savedInstanceState == null && !wasNotification;

        // When the manager is already loading or expanding, for example because the activity was
        // recreated during a load, no new request is sent. The manager's broadcast will deliver
        // the list instead.
        if (!Audio622410_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio622410_track_types,
                    R.array.Audio622410_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age is 0 while the track-info dialog is showing or its fetch is pending,
                // and 86,400,000 ms (one day) otherwise.
                loadPlaylist(showingTrackInfo || saveStateShowingTrackInfo ? 0 : 24 * 60 * 60 * 1000L);
            } else {
                // A non-expandable list is built synchronously from four resource arrays, with
                // shuffle and repeat taken from preferences. If AudioService has not connected
                // yet, autoplay waits for playerConnection.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.templateName = "Audio622410/playlist_140";
                expander = expander.fromResources(this, R.array.Audio622410_track_files, R.array.Audio622410_track_titles, R.array.Audio622410_track_descriptions, R.array.Audio622410_track_types);
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = this.getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // After a recreate, the flags already came from the saved state, so only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio622410_track_types,
                        R.array.Audio622410_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio622410_PlaylistManager.isExpanding(this)) {
                // refreshItem may still be null here, and then showRefreshItem only sets
                // refreshPending so the menu shows the spinner later.
                showRefreshItem();
            }
        }

        // Makes the hardware volume keys change the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded only when a default display is returned.
            displayRotation = display.getRotation();
        }

        // -1 means there is no swatch colour yet, so the accent colour comes from the toolbar
        // theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog id 3 is the indeterminate "getting track info" progress dialog, and id 2 is the
        // track-info dialog. Other ids go to the base class.
        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(Audio622410.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running info task and clears pendingItem.
                        // removeDialog discards the dialog so the next showDialog(3) builds a
                        // fresh one. When no task is set, the cancel does nothing further.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio622410.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The OK button and cancel both clear showingTrackInfo, so
                                // onSaveInstanceState stops recording the dialog as open.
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
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is forced to show as an always-visible action
        // with its icon. Otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for an expandable list. It is cached in refreshItem for
        // showRefreshItem and hideRefreshItem, and a spinner deferred by refreshPending is shown
        // now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's three-argument overload, passing the inflater it used.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Sets up the content ads again once the base class has handled the delayed load.
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Any running info task is cancelled with interruption, so no dialog is shown for an
        // activity that is being destroyed.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Make sure pending item is not reloaded on config change with no task running
        pendingItem = null;
        // Clearing the reference makes the null checks in later callbacks skip the service.
        audioService = null;
        // Stopped explicitly; otherwise the blinker would keep toggling the time view.
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // This entry always answers with a "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(
                        Audio622410.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved first, so that when the expanded list arrives,
                // refreshTrackList can restore it through restoreListPosition.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // The shuffle entries are applied without a toast and then reported as unhandled,
                // so the base class also sees them.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
                // Repeat entries take effect only when a playlist exists. Without one they are
                // left to the base class.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share: {
                String shareText = "";
                // With a prepared service, the text comes from the now-playing title unless it
                // equals the no-track text, and a remote current item adds its URI. For example,
                // title "X" and URI "u" give listening_to("X") + " u".
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }
                final String defaultShareBuilder = shareText;
                // An empty text at this point falls back to listening_to with the station name for
                // defaultArtId.
                String message = defaultShareBuilder.length() == 0 ? getString(R.string.listening_to, StationNames.getName(Audio622410.this, defaultArtId)) : defaultShareBuilder;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            }
            default:
                handled = false;
                break;
        }
        // The base class is called only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list scroll position and playlist state whenever the screen leaves the
        // foreground.
        saveListPosition();
        // Cleared here and set in onRetainCustomNonConfigurationInstance, which runs only when the
        // activity is being recreated for a configuration change.
        wasRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The system can prepare a restored dialog again after a recreate, so nothing is
                // filled unless the showing flag is set and the view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title is replaced by the "track has no title" placeholder
                    // text.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }
                // Each section (artist, album, year, stream info, description) has a heading, a
                // divider line and a text view. All three are shown for a non-empty value and all
                // three are set to GONE otherwise.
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
                        // Scrolling is posted because the dialog has to be laid out before
                        // scrollTo takes effect. trackInfoScrollY comes from the saved state, or
                        // is reset to 0 by showTrackInfo.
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
                break;
            case 3:
                // Starts the info task for the item stored by context group 6, or by the saved
                // state after a recreate.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A live stream is fetched only when its URI differs from lastBadHtml,
                        // which is the last stream whose info came back empty. Otherwise empty
                        // info is shown at once, so the dialog has just the title and description.
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackInfoListener() {
                                public void onTrackInfoUpdated(final StreamMetadata trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }
                            });
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener infoCallback = new TrackInfoListener() {
                            public void onTrackInfoUpdated(final StreamMetadata trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        // An asset is opened from the app's assets, with the playlist folder in
                        // front. For example, folder "music" and uri "a.mp3" give the path
                        // "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask getTrackInfoTask = new AssetInfoTask(infoCallback);
                            infoTask = getTrackInfoTask;
                            try {
                                String path = item.uri;
                                String folderName = this.playlist != null ? this.playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    path = folderName + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                getTrackInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the task and item are cleared
                                // and empty info is posted. The dialog swap then happens after
                                // this prepare call has returned.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other track type is fetched by its URI.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, the progress dialog has nothing to wait for. Its
                    // removal is posted so it runs after onPrepareDialog returns.
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle radio item that matches the current mode: off for SEQUENTIAL, on for
        // anything else.
        MenuItem anItem = menu.findItem(R.id.shuffle_mode);
        if (anItem != null) {
            SubMenu aSubMenu = anItem.getSubMenu();
            if (aSubMenu != null) {
                MenuItem subItem = aSubMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        anItem = menu.findItem(R.id.repeat_mode);
        if (anItem != null) {
            SubMenu aSubMenu = anItem.getSubMenu();
            if (aSubMenu != null) {
                int subId;
                Playlist.RepeatMode mode = getRepeatMode();
                // ONE_TRACK and ALL_TRACKS check their own items. OFF and any other mode check the
                // "repeat off" item.
                switch (mode) {
                    case ONE_TRACK:
                        subId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        subId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = aSubMenu.findItem(subId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from ensureWritePermission and map to sound types 1, 2 and 4.
        // A denial, or an empty result array from an interrupted request, sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared on every path, including codes handled by the base class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list is refreshed on restart. Status EXPANDED expands again, SAVED
        // reloads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio622410_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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
        // Marks the instance as retained across a configuration change.
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while an info fetch is in progress, and onCreate uses its
        // presence to force a fresh playlist load.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing.
        // Otherwise the key is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playback mode is read from preferences on every start.
        playerType = PodcastPreferences.getPlaybackMode(this);
        // serviceBinding prevents a second bind while the first is still pending. onStop clears
        // both flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent(
                    "com.mivorio.dev731714.app796868.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra(
                    "com.mivorio.dev731714.app796868.extra.PLAYER_TYPE",
                    0);
            // BIND_AUTO_CREATE creates the service if it is not running. The connection arrives
            // later in playerConnection.onServiceConnected.
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound stores the result of bindService, so it can be true before
            // cacheConnection has been called.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets the field back to null, so every start registers it exactly once.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622410.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622410.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622410.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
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
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Before the player service connects, this shows the idle state of the controls.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved only when it is expandable and the manager is not already saving or
        // expanding it.
        if (playlistExpandable && !Audio622410_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            // Cancelled so the task stops walking the playlist after the services are released.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind still in progress, because bindService has already
        // registered the connection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        // Cached views are dropped so the next lookup finds them again.
        titleView = null;
        seekBar = null;
        // Collapses the spinner and clears refreshPending.
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(final int colToolbar, final int colActionBar) {
        // -1 means no toolbar colour. Otherwise the music controls' background takes that colour,
        // and the accent comes from colActionBar, where -1 again means the theme colour.
        if (colToolbar != -1) {
            this.toolbarColor = colToolbar;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(colActionBar);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For example, title "T", artist "A", no album and year "Y" give "T (A, Y)"; a remote item adds
     * a space and its URI. With no title, only the URI is used. A non-empty text goes through the
     * listening_to format string, and an empty one is returned as "".
     */
    private String buildListeningText(final AudioItem item) {
        String textValue = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                final boolean hasArtist;
                final boolean hasAlbum;
                final boolean hasYear;
                textValue = title;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                // The parenthesis appears only when at least one of artist, album or year is
                // present. For example, album "B" alone gives "T (B)", and artist "A" with album
                // "B" gives "T (A, B)".
                if (hasArtist || hasAlbum || hasYear) {
                    textValue += " (";
                    if (hasArtist) {
                        textValue += artist;
                        if (hasAlbum) {
                            textValue += ", " + album;
                        }
                        if (hasYear) {
                            textValue += ", " + year;
                        }
                    } else if (hasAlbum) {
                        textValue += album;
                        if (hasYear) {
                            textValue += ", " + year;
                        }
                    } else if (hasYear) {
                        textValue += year;
                    }
                    textValue += ")";
                }
                // The URI is added only for remote items. The separating space is added when text
                // comes before it, which is always the case here because a title is present.
                if (item.isRemote()) {
                    if (textValue.length() > 0) {
                        textValue += " ";
                    }
                    textValue += item.uri;
                }
            } else {
                // Without a title, the URI alone is used, whether or not the item is remote.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    textValue = item.uri;
                }
            }
        }
        return textValue.length() > 0 ? getString(R.string.listening_to, textValue) : "";
    }

    private String getSoundTypeName(int type) {
        // The codes 1, 2 and 4 match setTrackAsSound's soundMode values. Code 3, or any other
        // value, throws IllegalArgumentException.
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private boolean hasTelephony() {
        final TelephonyManager tel = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // When no telephony service is returned, the device is treated as having a phone radio.
        return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        boolean result;
        // From Android 6.0 (API 23) the app needs the user's explicit grant to change system
        // settings. Earlier versions always allow it here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener and are told apart by `which`. Back or tapping
        // outside calls the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestSettingsPermission(int soundType, int index) {
        // The request is stored first, so onActivityResult can resume it after the settings screen
        // closes.
        pendingPermissionType = soundType;
        pendingTrackIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens this app's own page in the write-settings
                                // screen.
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                                // The code 50 is matched in onActivityResult.
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void ensureWritePermission(int codeFromSettings, int index) {
        // This is the second stage. Its code is 1 to 3 from the context-menu group and doubles as
        // the runtime-permission request code, which onRequestPermissionsResult maps back to a
        // sound type.
        pendingPermissionType = codeFromSettings;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android advises showing a rationale, an explanation dialog comes first, and
            // only its positive button sends the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio622410.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale, storage permission is requested straight away, and the
                // answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        Audio622410.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        codeFromSettings);
            }
        } else {
            // Permission request codes 1..3 map to ringtone, notification and alarm sound types
            switch (codeFromSettings) {
                case 1:
                    setTrackAsSound(index, 1);
                    break;
                case 2:
                    setTrackAsSound(index, 2);
                    break;
                case 3:
                    setTrackAsSound(index, 4);
                    break;
                default:
                    break;
            }
            // With permission already granted the work is done at once, so the pending request is
            // cleared here.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    static private boolean isExternalStorageMounted() {
        // External storage must be mounted before a track can be set as a sound.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling reorders the activity's list immediately, not just the stored mode.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when it is a different object, so one shared
            // instance is not shuffled twice.
            boolean current = playlist != null && servicePlaylist.isSameInstance(playlist);
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && !current) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Saved under PLAYLIST_MODE. commit writes synchronously, so getShuffleMode reads
                // the new value at once.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // A toast appears only with a message, and the options-menu calls pass null.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Preferences take precedence. readShufflePref returns SEQUENTIAL when nothing is stored,
        // so the fallbacks below are used only when getPrefs returns null.
        Playlist.ShuffleMode result = readShufflePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    // SHUFFLE keeps the current drawable and tints it with the accent. SEQUENTIAL
                    // and any other mode reload the plain shuffle icon with the inactive tint.
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(Audio622410.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(Audio622410.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service first, then to the local list, then to the indicator and to
        // preferences under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // As with shuffle, the stored value (default OFF) wins whenever preferences are available.
        Playlist.RepeatMode result = readRepeatPref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(Audio622410.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // ONE_TRACK is the only mode shown with the repeat-one icon.
                    repeatIndicator.setImageDrawable(Audio622410.this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(Audio622410.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    // For ALL_TRACKS, the SRC_IN accent filter set last is the one the icon keeps.
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(Audio622410.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // The file name does not depend on this class, so any code that opens the same name reads
        // the same PLAYLIST_MODE and REPEAT_MODE values.
        return getSharedPreferences(
                "com.mivorio.dev731714.app796868.AudioActivity",
                0);
    }

    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode result = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String value = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Enum.valueOf throws IllegalArgumentException if the stored string is not the name of
            // a constant.
            result = Playlist.ShuffleMode.valueOf(value);
        }
        return result;
    }

    /**
     * Read repeat preference for the current audio class.
     *
     * @return The repeat mode the user last selected, or null if the preferences are unavailable
     */
    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode result = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String value = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // The default name OFF is used when no repeat mode has been stored yet.
            result = Playlist.RepeatMode.valueOf(value);
        }
        return result;
    }

    private void setTrackAsSound(int trackIndex, int soundMode) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and telephony present for a ringtone (mode 1). For example, an alarm sound (mode 4) on a
        // device without a phone radio passes all of them.
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    Audio622410.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundMode)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(
                                Audio622410.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundMode)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundMode == 1) {
                        Toast.makeText(
                                Audio622410.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist's asset folder and
                        // the sound type. Its result is broadcast as RINGTONE_SET or ERROR.
                        Intent serviceIntent = new Intent(
                                Audio622410.this,
                                SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", soundMode);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(
                            Audio622410.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        Audio622410.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void refreshTrackList() {
        // Without a list view nothing happens, and no autoplay is attempted either.
        if (trackList == null) {
            return;
        } else if (trackList.getAdapter() == null) {
            // The first call creates the adapter with this activity as its context, row-click
            // listener and context-menu listener. Later calls only swap the playlist.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622410);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) trackList.getAdapter()).setCacheService(cacheService);
        // Cache state is checked again for the new list, and the saved scroll position is
        // restored.
        startCacheUpdate();
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // A requested track wins over the default autoplay. Playback starts only when the
            // service is stopped, or paused on a different list. For example, a service paused on
            // this same list is left alone.
            if (autoPlayTrack >= 0) {
                boolean self = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !self) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean self = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !self) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns before reaching the flag reset.
                return;
            }
            // Cleared after one attempt, so later refreshes such as PLAYLIST_LOADED broadcasts do
            // not start playback again.
            autoPlayPending = false;
        }
    }

    private void expandPlaylist() {
        // Uses the application context, so the manager's work does not depend on this activity
        // instance.
        Intent intent = new Intent(
                "com.mivorio.dev731714.app796868.Audio622410.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622410_PlaylistManager.class);
        // Before the command, the manager receives an expander-built playlist as its current one,
        // carrying the template name, modes and activity class. The track resources travel as
        // array ids in the extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio622410/playlist_140";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio622410_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622410_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622410_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622410_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622410_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622410_playlist.json");
        // Asks the manager to save the list after expanding, which is why the PLAYLIST_EXPANDED
        // handler does not save.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED, or an ERROR broadcast with status
        // ERROR_EXPANDING, hides it.
        showRefreshItem();
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev731714.app796868.Audio622410.PlaylistManager.action.SAVE", null, this, Audio622410_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622410_playlist.json");
        // The intent carries only the file name, so the list is handed over through the manager's
        // static slot before the command starts.
        Audio622410_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on each call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service playing this list, every control returns to idle: seek bar
            // disabled at 0, both times "0:00", the no-track title, no blinking, and the rows
            // redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when none has been set yet or it shows the no-track
                // text, so a text that came from a broadcast is kept.
                if (titleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                // -1 from the service means the position is unknown, and it is shown as 0 and
                // "0:00". A duration of -1 is handled the same way.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                String time = "0:00";
                if (duration != -1) {
                    time = TimeFormatter.format(duration);
                }
                setTotalTimeText(time);
                if (audioService.isPlaying()) {
                    // Starts the one-second progress loop, which keeps going only while the
                    // service reports playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is set again on each call. A drag by the user seeks only when the
            // service is on this list, but the current-time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Both colours start at the same constant, and applyToolbarTheme replaces them in onCreate.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    private void applyToolbarTheme(int colorFromSwatch) {
        // -1 means no swatch colour, so the accent is the control colour of the toolbar theme's
        // context, and it is kept unchanged if that theme attribute is missing.
        if (colorFromSwatch == -1) {
            int resId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context toolbarContext = ColorInfo.getThemedContext(this, resId);
                accentColor = ColorInfo.getControlColor(toolbarContext);
            }
        } else {
            accentColor = colorFromSwatch;
        }
        // tintColor starts equal to the accent and becomes ColorInfo's inactive variant of it when
        // the toolbar theme exists. The play, pause, previous and next buttons and both times use
        // the accent, while the shuffle and repeat indicators use tintColor.
        tintColor = accentColor;
        int resId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context toolbarContext = ColorInfo.getThemedContext(this, resId);
            tintColor = ColorInfo.getInactiveColor(toolbarContext, accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // The variable is reused for the total-time view.
        timeCurrent = (TextView) findViewById(R.id.time_total);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
    }

    private void showRefreshItem() {
        // Without a menu item yet, the request is held in refreshPending and replayed by
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshItem() {
        // refreshPending is cleared even when there is no item, so a deferred spinner never
        // appears afterwards.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    private void showToast(String messageText) {
        if (messageText != null && messageText.length() > 0) {
            // A single Toast is reused, so a new message replaces the one on screen instead of
            // queueing after it.
            if (toast == null) {
                toast = Toast.makeText(Audio622410.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo) {
        // Called from the info tasks' callbacks and from failure paths. The fetch state is cleared
        // at once, while the dialog changes are posted to the main thread.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is filled and shown.
                    Audio622410.this.removeDialog(3);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio622410.this.showDialog(2);
                    // This is an identity check against the shared empty instance. A live stream
                    // whose info came back empty is remembered, so hasNewHtml skips fetching it
                    // again.
                    if (item.trackType.isLiveStream() && (trackInfo == null || trackInfo == StreamMetadata.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, StreamMetadata trackInfo) {
        String shoutcastText;
        // This is an identity comparison with StreamMetadata.empty(): only a real result fills the
        // server lines of a live stream. The song title goes two line separators below the item
        // title. A file's result fills artist, album and year; empty ones are hidden by
        // onPrepareDialog.
        boolean hasInfo = trackInfo != null && trackInfo != StreamMetadata.empty();
        if (hasInfo && item.trackType.isLiveStream()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
                    : item.title;
            // A non-zero status selects the online text. The block has five lines: status, current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = hasInfo ? trackInfo.artist : "";
        trackInfoAlbum = hasInfo ? trackInfo.album : "";
        trackInfoYear = hasInfo ? trackInfo.year : "";
        // The description always comes from the item, whether or not info was fetched.
        trackInfoDescription = item.description;
    }

    /**
     * These fields hold the text shown by the track-info dialog. fillTrackInfo sets them,
     * onSaveInstanceState and onCreate keep them across recreation, and onPrepareDialog(2) shows
     * them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Non-null only while an info fetch is waiting or running. It is saved so a recreated activity
     * starts the fetch again.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;         // running track info task, cancelled together with the progress dialog

    /**
     * The URI of the last live stream whose info came back empty. It is compared by hasNewHtml and
     * kept across recreation.
     */
    volatile String lastBadHtml;

    /**
     * True from showTrackInfo until the dialog's OK or cancel, and it gates filling and scroll
     * saving.
     */
    boolean showingTrackInfo;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private Toast toast = null;

    /**
     * Set by playerConnection. It is null before the connection and again after onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound is true after connection. serviceBinding is true from the bind call until
     * onStop, which also covers playTrack's fallback bind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True only on a fresh launch that did not come from the notification. It is cleared after the
     * first autoplay attempt.
     */
    private boolean autoPlayPending;
    private boolean wasRetained;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The cache reconciliation task currently running, if any. startCacheUpdate and onStop cancel
     * it.
     */
    private CacheUpdateTask cacheTask;
    private boolean cacheBound;

    /**
     * The refresh menu item, the flag for a spinner waiting on that item, and whether the item
     * belongs in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean needRefreshAction;

    /**
     * True when the track list comes from the playlist manager instead of straight from resources.
     */
    private boolean playlistExpandable;

    /**
     * Read from preferences in onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * The last text passed to setTrackTitle. Several checks compare it with the no-track text.
     */
    private String statusText;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the binder's serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Track current preparation state in music controls
            refreshPlaybackUi();
            // Resumes the blinking time when the service is paused on this list.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this activity's list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.hasSameId(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay is allowed only when the service is stopped, or paused on another list.
                // For example, a service paused on this list gives false.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                // Either request is used once and cleared, so refreshTrackList does not repeat it.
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

            // The indicators reflect the stored modes once the service can also supply them.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes. The service reference stays set.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file, then calls loadAndMerge with this activity's own
            // cache file name.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio622410_cache.dat");
            // The rows show the tracks' cache state.
            if (trackList != null && trackList.getAdapter() != null) {
                ((PlaylistAdapter) trackList.getAdapter()).setCacheService(cacheService);
            }
            // With the cache service now available, the rows' cache state is reconciled.
            startCacheUpdate();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cache operations fall back to intents, or are skipped, while this is null.
            cacheService = null;
            pendingCacheState = null;
        }
    };

    private PlaylistLoadTask pendingCacheState;

    private boolean isCachedOnDisk(String path) {
        // An empty or null path, or no cache service, gives false. Otherwise the file must exist
        // in the service's cache directory.
        boolean result = cacheService != null
                && path != null && path.length() > 0
                && new File(cacheService.getCacheDirectory(), path).exists();
        return result;
    }

    private boolean hasNewHtml(String html) {
        // False for null and for the stream whose info last came back empty.
        return html != null && !html.equals(lastBadHtml);
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates the seek bar and the time, then posts itself again after 1000 ms only while
            // playing. Pausing ends the loop, and refreshPlaybackUi starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service is shared by other lists, so broadcasts are ignored unless its playlist
            // has this list's id.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Stopped resets the position, shows the play button and stops blinking. The
                    // title becomes "" unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and the new track's title.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and makes the current time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, which show the playing state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String displayText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track text. A real text that arrives while the
                // service is stopped and the title already holds a real value is blanked.
                if (displayText == null || displayText.length() == 0) {
                    displayText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    displayText = "";
                }
                setTrackTitle(displayText);
            } else if (!"com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    private void stopTitleBlink() {
        // Only when the time view has been found is blinking stopped and the view made visible
        // again.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String statusText) {
        // The text is stored even if the view is not found, so onSaveInstanceState still keeps it.
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    private void playTrack(int track) {
        if (playlist != null) {
            // The local cursor moves first, even when playback then cannot start.
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();

        // The item comes from the adapter. Without an adapter, an item or a service, only the
        // index changes.
        AudioItem item = (playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(track) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra(
                    "com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
                    track);
            startService(intent);
            // Clearing the title view makes the next setTrackTitle look it up again.
            titleView = null;
            // If the service is not bound, it is bound with the same play intent. Otherwise the
            // controls are refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // The comparison is by id, not by instance. For example, a freshly loaded list with the
        // service's id counts as this playlist.
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Exactly one of the two buttons is visible: pause only when playing on this list, play
        // otherwise.
        boolean adjustedFlag = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (adjustedFlag) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (adjustedFlag) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setTotalTimeText(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * Reconciles the cache service's records for this list with the files on disk and the player's
     * state, off the main thread. The activity field must be set before execute, as
     * startCacheUpdate does. The result is a Boolean that says whether anything changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio622410 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean result = false;
            if (playlist != null && activity.cacheService != null) {
                // The cache and downloader settings are read once for the whole pass.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloaderEnabled();
                AudioService playerService = activity.audioService;
                if (playerService != null) {
                    boolean self = playlist.hasSameId(playerService.getPlaylist());
                    // When the service is playing another list, the current item is
                    // AudioItem.empty(), and each row is compared against that.
                    AudioItem current = self ? playerService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(current);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // An entry marked downloaded whose file is missing is marked not
                                // completed. Because exists also requires caching enabled, turning
                                // caching off marks every downloaded entry not completed, even
                                // when the file is present.
                                if (cacheItem.downloaded) {
                                    boolean exists = cachingEnabled && activity.isCachedOnDisk(cacheItem.fileName);
                                    if (!exists) {
                                        activity.cacheService.setCompleted(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cachingEnabled && activity.isCachedOnDisk(cacheItem.fileName);
                                    if (exists) {
                                        activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // When auto-download is on, queued cacheable non-live items are
                                // queued for download again without setting the result.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!self || !isCurrent)) {
                                    // A PLAYING or STREAMING state left on a row that is not the
                                    // service's current track is reset to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the player. A stopped current track is skipped, which leaves the
                            // result as it was.
                            if (self && isCurrent) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (playerService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, only the disk checks run.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = cachingEnabled && activity.isCachedOnDisk(cacheItem.fileName);
                                    if (exists) {
                                        continue;
                                    }
                                    activity.cacheService.setCompleted(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean exists = cachingEnabled && activity.isCachedOnDisk(cacheItem.fileName);
                                    if (exists) {
                                        activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is cast to Boolean, and the rows are redrawn only when something changed
            // and the task was not cancelled.
            if (!isCancelled() && ((Boolean) result).booleanValue() && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file's records are checked against the files on disk; any other
            // change redraws the rows' cache state.
            if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheUpdate();
            } else if (trackList != null && trackList.getAdapter() != null) {
                trackList.getAdapter().notifyDataSetChanged();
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
        // The activity is assigned before execute, because doInBackground reads it.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list or holds
                // one with the old list's id.
                boolean sameService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                // The modes are read from preferences before the swap and applied to the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio622410_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The new list is matched with the service first, and the rows are rebuilt
                    // after that.
                    adoptPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved straight away.
                    savePlaylist();
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, it is built by expanding the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio622410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same swap as PLAYLIST_LOADED, without the save and the playback refresh.
                boolean sameService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio622410_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner is hidden whether or not a list arrived.
                hideRefreshItem();
            } else if (!"com.mivorio.dev731714.app796868.Audio622410.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev731714.app796868.Audio622410.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue
                        = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // Only ERROR reaches this branch. A status of ERROR_EXPANDING hides the
                    // spinner, and valueOf throws for an unknown name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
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

    private void adoptPlaylist(Playlist loadedPlaylist) {
        // Does nothing without a service or a list.
        if (audioService == null || loadedPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.verify();
            // Both receivers assign the loaded list to the playlist field before calling here, so
            // this compares the service's list with the loaded one.
            if (!servicePlaylist.isEqualTo(playlist)) {
                // A service playing a different list keeps it, and the loaded list is not handed
                // over.
                if (!servicePlaylist.hasSameId(loadedPlaylist)) {
                    return;
                }
                // Find the playing track in the loaded playlist
                int index = servicePlaylist.getCurrentIndex();
                // For example, if the service's index 3 no longer holds its current item and that
                // item is found at 5 in the loaded list, the loaded list's index becomes 5. A
                // search by item that fails is retried by URI.
                if (index == -1
                        || !AudioItem.areSame(
                        servicePlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                    index = -1;
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        index = loadedPlaylist.indexOf(playingItem);
                        if (index == -1) {
                            index = loadedPlaylist.indexOfUri(playingItem.uri);
                        }
                    }
                }
                if (loadedPlaylist.isValidIndex(index)) {
                    loadedPlaylist.setCurrentIndex(index);
                }
            }
            // The loaded list takes the service's playback state before it replaces the service's
            // list.
            loadedPlaylist.playerState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(loadedPlaylist);
        audioService.playerType = 0;
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // Records the first fully visible row, or 0 when no row is fully visible.
        int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (itemPosition == RecyclerView.NO_POSITION) {
            itemPosition = 0;
        }
        // getPreferences uses a file private to this activity class. restoreListPosition reads
        // back only listIndex.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", itemPosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            // Scrolls to the saved row, or to the top when none was saved.
            int itemPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemPosition);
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

}
