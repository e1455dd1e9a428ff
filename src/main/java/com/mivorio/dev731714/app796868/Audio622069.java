/*
 * Shows a playlist as a RecyclerView of tracks with a control bar; playback is handed to a bound
 * AudioService and per-track download state to a bound AudioCacheService. The playlist is built at
 * once from resource arrays in onCreate, or loaded and expanded by Audio622069_PlaylistManager,
 * whose broadcasts PlaylistManagerReceiver turns into the playlist field, a redrawn list and an
 * updated player. onStart binds both services and registers four local receivers, and onStop
 * undoes them, so both service fields can be null and each use checks. Shuffle and repeat modes
 * persist in shared preferences, and row context menus drive ringtone, cache and track-info
 * actions.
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
 * The activity is its own click listener for the control-bar buttons and its own row-click and
 * context-menu listener; refreshList passes this for both adapter listener arguments, so row taps
 * arrive in onItemClick and long-press menus in onCreateContextMenu.
 */
public class Audio622069
        extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * A single static checker is shared by every instance of this activity; it is only consulted
     * by isParentReachable, with the key "material".
     */
    private static MivorioActivity.ParentChecker materialHelper = new MivorioActivity.ParentChecker();
    /**
     * Lowercases the literal on each call, so the result is always "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }
    private static boolean enabled = true;

    private LocalBroadcastManager broadcastManager;

    /**
     * Created during field initialisation, so it is tied to the thread that builds the activity;
     * runnables posted from track-info listener callbacks therefore touch views and dialogs on
     * that thread.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved in instance state and compared against the no_track string to decide whether a title
     * may be overwritten.
     */
    private String statusText;
    private Playlist playlist;
    private PlaylistLoadTask pendingLoader;
    /**
     * True only on a fresh launch that did not come from a notification (see onCreate). It is
     * consumed either by refreshList or by onServiceConnected, whichever first has both a playlist
     * and a service, and is then cleared so playback starts at most once.
     */
    private boolean autoPlayOnStart;
    private boolean playlistExpandable;
    /**
     * serviceBinding is set as soon as bindService is requested and serviceBound only when the
     * connection arrives; onStart skips binding while either is set, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean configChanging;
    /**
     * These per-feature switches gate context-menu entries and their handlers; nothing in this
     * class ever changes them from true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean titleVisible = false;
    private int lastRotation = -1;
    /**
     * Track index requested through the launching intent's "AutoPlayTrack" extra on a fresh
     * creation; -1 means no request. It takes priority over autoPlayOnStart and is reset to -1
     * once acted on.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;
    /**
     * Default tint used until applyToolbarColors stores a colour derived from the toolbar theme or
     * the swatch.
     */
    private int accentColor = 0xdfffffff;
    private int iconTint = 0xdfffffff;
    /**
     * Left at -1 here; it is passed to StationNames.getName to build the fallback share text when
     * no track text is available.
     */
    int currentSourceId = -1;
    private PlaybackMode playerMode = PlaybackMode.STREAM;

    /**
     * Maps a RingtoneManager sound type to its localized label for toast messages; any other value
     * throws IllegalArgumentException. setAsSound only receives TYPE_RINGTONE, TYPE_NOTIFICATION
     * or TYPE_ALARM from its callers.
     */
    private String getSoundTypeName(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

        }
        return getString(id);
    }

    /**
     * Re-reads the seek bar every call because onStop drops the reference. When the service holds
     * this activity's playlist, the bar is enabled and filled from the service's duration and
     * position; otherwise the whole bar is reset to a blank, disabled state. If the layout has no
     * seek bar at all, nothing else here is updated.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Determine initial playback state and configure controls based on it.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Something is loaded so set its length and update text views.
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced from the service when there is no cached view, no
                    // status text, or the placeholder; a message set by a broadcast, such as an
                    // error, survives.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String track = audioService.getNowPlayingText();
                        setTrackTitle(track);
                    }
                    int curPos = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition is treated as an unknown position and shown as
                    // 0:00 at progress 0.
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setCurrentTime(getTimeText(curPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    setTotalTime(totalTime != -1 ? getTimeText(totalTime) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second refresh loop in progressUpdater, which
                        // reposts itself only while the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // attach OnSeekBarChangeListener to SeekBar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The fromUser test separates thumb drags from the setProgress calls made
                        // by progressUpdater and broadcasts, so programmatic updates never feed
                        // back into seekTo.
                        if (fromUser && audioService != null) {
                            // The user moved the seek thumb, so move to the specified position.
                            // Display the position immediately, then let the seek move do its thing.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(getTimeText(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // updatePlayPauseButtons also ANDs in isPlayingThisPlaylist, so the pause button
                // only shows for this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not playing this playlist: the controls fall back to a zero state and the
                // placeholder title, and any blinking of the time is stopped.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                // Rows are redrawn so their look follows the reset state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ensures the list shows the current playlist. The adapter is created on the first call and
     * only re-pointed afterwards, then it is handed the cache service (null until cacheConnection
     * arrives), a cache sync is started and the saved scroll position is restored. The pending
     * auto-play request is acted on last, once both a playlist and a service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_audio622069);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        // Each refresh starts a new reconciliation pass of cache records against the playlist now
        // shown.
        startCacheSync();
        restoreListPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        // An explicit track wins over autoPlayOnStart. Playback starts only when the player is
        // stopped, or paused on a different playlist, so a paused track of this playlist is never
        // restarted. Example: autoPlayTrack 3 with the player paused on this same playlist plays
        // nothing, yet the request is still cleared.
        if (autoPlayTrack >= 0) {
            boolean isSame = playlist.hasSameId(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayOnStart) {
            boolean isSame = playlist.hasSameId(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        // Reached from both auto-play branches; the final else returns earlier, when there is
        // nothing to clear.
        autoPlayOnStart = false;
    }

    /**
     * Exactly one of play and pause is made visible. The buttons are looked up lazily and cached,
     * and a missing button is simply skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A service playing another playlist counts as not playing here, so this screen offers
        // play rather than pause.
        playing = playing && isPlayingThisPlaylist();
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
     * Applies the mode to the service, the local playlist and the indicator, then persists it
     * under REPEAT_MODE so getSavedRepeatMode returns it after a reload. The menu passes null for
     * message, so no toast is shown; the indicator button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save repeat mode for reloads.
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stores the enum name; getSavedRepeatMode turns it back with valueOf, so renaming
                // a RepeatMode constant would break reading older saved values.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on reshuffles the local playlist, and the service's playlist only when it is
     * a different object. When the service already shares this instance (see onServiceConnected),
     * the list is shuffled only once. The mode is persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playerPlaylist = null;
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
            // The instance check stops the same object from being shuffled a second time when the
            // view and the service share one playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !playerPlaylist.isSameInstance(playlist))) {
                // Updated playlist is not the same.
                playerPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // Save shuffle mode for reloads.
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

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
     * statusText is updated before the view lookup, so the text is remembered for instance state
     * even when the layout has no title view.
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
     * Sets the playlist's current index first, so that even when it returns early the selection
     * still moves. The item is taken from the adapter, and without an adapter, an item or a
     * service nothing is played. Otherwise the playlist is handed to the service, a play intent
     * with TRACK_INDEX is started, and either the controls are refreshed now or, when not yet
     * bound, a bind is started whose connection callback refreshes them.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }

        // The service receives this exact playlist object, so later index and mode changes made
        // here are seen by the player.
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
        intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
        startService(intent);
        // Dropping the cached view makes the trackTitleView == null test in updateControls pass,
        // so the new track's title is read from the service rather than keeping the previous one.
        trackTitleView = null;
        // An unbound service is bound with the same intent; onServiceConnected then calls
        // updateControls, so the early return skips a refresh against a null service.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateControls();
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index gives an item, the
     * item is not a live stream, and that a ringtone is only set on a phone. A toast explains the
     * first failing check. Only then is SetRingtoneService started with the item, the playlist
     * folder and the RingtoneManager type; its outcome comes back as a local broadcast.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item == null) {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Live streams can't be saved as a sound.
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Devices with no telephony (isPhoneDevice false) may still take notification and
                // alarm sounds, but not a ringtone.
                if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this,
                        SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; any other state, including a read-only mount, reports false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the refresh menu item exists its action view is expanded now; otherwise refreshInProgress
     * records that the indicator is still owed, and onCreateOptionsMenu shows it once the item has
     * been created.
     */
    private void showRefreshAction() {
        boolean needUpdate = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            needUpdate = false;
        }
        // After a direct expansion the flag is false, so onSaveInstanceState only carries a
        // still-pending indicator across recreation.
        refreshInProgress = needUpdate;
    }

    /**
     * Collapses the indicator when the item exists and always clears the owed flag, so a later
     * menu creation will not show it again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Asks Audio622069_PlaylistManager to load the saved playlist file; the answer comes back to
     * PlaylistManagerReceiver as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist. Callers pass one day, 24*60*60*1000 = 86,400,000 ms, or 0 when a track-info
     * dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622069.PlaylistManager.action.LOAD",
                null,
                this,
                Audio622069_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622069_playlist.json");
        // The age is sent as a long extra; callers pass either 86,400,000 ms or 0.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Rebuilds the playlist through the manager from the four resource arrays (files, titles,
     * descriptions, types), and asks it to save the result to the same file. It also shows the
     * refresh indicator, which PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622069.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio622069_PlaylistManager.class);
        // The template carries the effective shuffle and repeat modes and this activity's class
        // name, so the expanded playlist starts with the modes the user last chose.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio622069/playlist_84";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.activityClassName = getClass().getName();
        // The template is handed over through the manager's static setter before startService, so
        // it is in place when the service handles the intent.
        Audio622069_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio622069_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio622069_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio622069_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio622069_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622069_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Called after startService, so the indicator is expanded or owed while the expansion
        // runs.
        showRefreshAction();
    }

    /**
     * Publishes the current playlist through the manager's static setter, then asks the service to
     * write it to the same file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622069.PlaylistManager.action.SAVE",
                null,
                this,
                Audio622069_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622069_playlist.json");
        Audio622069_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads from this activity's own preferences file, not the named file used for shuffle and
     * repeat; with nothing saved, the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row; -1, meaning no row is fully visible (for example an empty
     * list), is stored as 0. The playlist's playerState name and current index are written to the
     * same file, and nothing in this class reads them back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == -1) {
                idx = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", idx);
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
     * A named preferences file shared by the shuffle and repeat getters and setters, separate from
     * the per-activity file used for list positions.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * An absent key defaults to SEQUENTIAL; a stored text that names no ShuffleMode constant makes
     * valueOf throw IllegalArgumentException. The result is null only when no preferences object
     * is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String enumText = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(enumText);
        }
        return shuffleMode;
    }

    /**
     * The saved mode wins; the playlist, then the service, then SEQUENTIAL are consulted only when
     * getSavedShuffleMode returns null.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode effectiveShuffleMode = getSavedShuffleMode();
        if (effectiveShuffleMode == null) {
            if (playlist != null) {
                effectiveShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                effectiveShuffleMode = audioService.getShuffleMode();
            } else {
                effectiveShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return effectiveShuffleMode;
    }

    /**
     * Same pattern as getSavedShuffleMode, with the REPEAT_MODE key and an OFF default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String enumText = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(enumText);
        }
        return repeatMode;
    }

    /**
     * Same fallback order as getEffectiveShuffleMode: saved value, then playlist, then service,
     * then OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode effectiveRepeatMode = getSavedRepeatMode();
        if (effectiveRepeatMode == null) {
            if (playlist != null) {
                effectiveRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                effectiveRepeatMode = audioService.getRepeatMode();
            } else {
                effectiveRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return effectiveRepeatMode;
    }

    /**
     * Negative positions, such as a row no longer bound to the adapter, are ignored; any other
     * position plays that row through playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes the action as its group id and the row as its item id;
     * onContextItemSelected reads them back. Groups used here: 6 info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share. Nothing is added for an invalid position, and the ringtone entry also
     * needs a phone.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item, since its handler needs the
                // item to fetch.
                menu.add(6,
                        position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1,
                        position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2,
                        position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3,
                        position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4,
                        position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE reports a non-phone
     * device.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * One Toast is reused, so fast repeated taps replace the text on screen instead of queueing
     * several toasts; null or empty messages are ignored.
     */
    private void showToast(String message) {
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
     * Compares playlist ids, not instances, and ignores the playback state, so a paused or stopped
     * service holding a same-id playlist still counts as this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.hasSameId(audioService.getPlaylist());
    }

    // Request code (1 ringtone, 2 notification, 3 alarm) and track waiting for a permission.
    private int pendingRingtoneType = -1;
    /**
     * Both pending values are -1 whenever no request is waiting; every exit path below clears them
     * again.
     */
    private int pendingTrackIndex = -1;

    /**
     * The pending values are stored first because the permission and settings callbacks only
     * return a request code. Without storage permission, either a rationale dialog or the system
     * request follows, with the type (1, 2 or 3) as request code so onRequestPermissionsResult can
     * map it back. With permission, the type is mapped straight to a RingtoneManager type.
     */
    private void setAsSoundWithPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the request is only made after the user
            // accepts the confirm dialog; cancel, back or any other button drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored type as request code;
                                        // onRequestPermissionsResult handles 1 to 3 and takes the
                                        // row from pendingTrackIndex.
                                        ActivityCompat.requestPermissions(Audio622069.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Types other than 1, 2 and 3 fall through without setting anything, and the
                // pending values are still cleared.
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned; from API
     * 23 the system check decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Used when the app may not write system settings. Accepting opens the system screen for this
     * package with request code 50, and onActivityResult later re-checks the grant and resumes
     * with the stored type and row.
     */
    private void requestWriteSettingsThenSet(int type, int index) {
        // Remember what the user was trying to do before changing permissions.
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open Manage Write Settings permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                                // Request code 50 is matched in onActivityResult.
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant; dismissing
     * with back reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Code 50 returns from the write-settings screen. The grant is checked again rather than
     * trusting resultCode; if granted and a request is pending, the flow continues into the
     * storage-permission step. Every result is also passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setAsSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    // Permission canceled.
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Request codes 1 to 3 come from setAsSoundWithPermission. An empty grantResults array, as
     * when the request is interrupted, counts as denied. The pending values are cleared after
     * every result, including codes forwarded to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On connection the service reference is stored and the controls refreshed; a paused playlist
     * restarts the blinking time. The two playlists are then reconciled and any pending auto-play
     * is carried out, and the indicators are redrawn with the effective modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, so this connection only works with services
            // that return that binder type.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // Set before updateControls and playTrackAt run, so playTrackAt sees the service as
            // bound and does not bind again.
            serviceBound = true;
            updateControls();

            // Determine initial playback state and configure controls based on it.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            // When the playlist has not arrived yet (it may still be loading through the manager),
            // reconciliation and auto-play are left to refreshList and PlaylistManagerReceiver.
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this activity's playlist;
                // with a same-id playlist the activity adopts the service's instance instead, so
                // both work on one object and the adapter is pointed at it.
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    // Make service match view.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.hasSameId(playerPlaylist)) {
                    // Make view refer to service.
                    playlist = playerPlaylist;
                    // Both branches reset the player type and turn off auto-resume, as playTrackAt
                    // does before each play.
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }

                // Decide if track should be auto-played.
                boolean isSame = playlist.hasSameId(audioService.getPlaylist());
                // Uses the same rule as refreshList: play only when stopped, or paused on a
                // different playlist. isSame is computed after reconciliation, so an adopted
                // same-id playlist counts as the same.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSame);
                // Either request is cleared here whether or not it played, so refreshList will not
                // try again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // The indicators use the effective modes, which favour the saved preferences over
            // whatever the service reports.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Assigned only by playerConnection and cleared in onDestroy; between these it may be null, so
     * every use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Holds the return value of bindService, so true means the bind was accepted, not that
     * cacheConnection has delivered audioCacheService yet.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private Toast toast = null;

    /**
     * Once connected, the service is given the file names "audio_cache.dat" and
     * "Audio622069_cache.dat", in that order, then passed to the adapter so rows can show cache
     * state, and a reconciliation pass is started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio622069_cache.dat");

            // the rows show the tracks' cache state
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            startCacheSync();
        }

        // With the reference cleared, the context-menu download and delete actions fall back to
        // sending intents, and the cache task skips its work.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
            pendingLoader = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622069_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return materialHelper.check(this, "material");
    }

    /**
     * An accentColor of -1 asks for a colour derived from the toolbar theme attribute; if the
     * theme has no such attribute the previous accentColor field is kept. iconTint, used for the
     * inactive shuffle and repeat indicators, equals the accent unless the theme supplies its
     * inactive colour. The accent then tints the play, pause, prev and next icons and the three
     * text views.
     */
    private void applyToolbarColors(int accentColor) {
        // -1 is the no-colour value used both by onCreate and by onToolbarSwatchReady.
        if (accentColor == -1) {
            // No colour given, so derive it from the toolbar theme if there is one.
            int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, toolbarTheme));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        // Set before the theme check, so without a toolbar theme the inactive indicators share the
        // accent colour.
        iconTint = this.accentColor;
        int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconTint = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, toolbarTheme), this.accentColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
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
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * A headerColor of -1 leaves the control bar's background unchanged. The accent, including -1,
     * is passed on, so a missing swatch accent falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int headerColor, int accentColor) {
        if (headerColor != -1) {
            this.toolbarColor = headerColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * These fields carry the track-info dialog's content between the fetch callbacks,
     * onPrepareDialog and onSaveInstanceState, so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Holds the uri of the last live stream whose info fetch came back empty. It is volatile
     * because it is read and written from different callbacks, and it is saved under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Example: with lastBadHtml "u", a new "u" gives false and the fetch is skipped, while "v"
     * gives true; a null new value always gives false.
     */
    private boolean isNewBadHtml(String newHtml) {
        // Old null means never set; now it will be set.
        // Old non-null means something was set, so if different change it.
        // Old non-null but same as new: don't change.
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * The dialog work is posted to the handler, which was created with the activity, so it runs on
     * that thread. Null or the empty StreamMetadata gives the item title alone.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo) {
        // The fetch is over at this point, so the task and pending item are dropped before the
        // result is shown; the saved-state code then has no item to resume.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the "getting info" progress dialog (id 3) before the result dialog
                    // (id 2) is shown.
                    removeDialog(3);
                    String about = "";
                    // StreamMetadata.empty() is compared by identity, so only the exact object
                    // that empty() returns counts as empty here.
                    if (trackInfo == null || trackInfo == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // Example: title "Radio" with song "Tune" gives "Radio", two line
                        // separators, then "Tune"; an empty song title leaves just "Radio".
                        final String NEW_LINE = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + NEW_LINE + NEW_LINE + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder builder;
                        builder = new StringBuilder();
                        // Any non-zero status counts as online. The listener, peak, max and
                        // bitrate lines follow, each on its own line.
                        builder.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(NEW_LINE);
                        // Current listeners are shown together with the unique listeners.
                        builder.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
                        builder.append(NEW_LINE);
                        builder.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
                        builder.append(NEW_LINE);
                        builder.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
                        builder.append(NEW_LINE);
                        builder.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        about = builder.toString();
                    }
                    trackInfoShoutcast = about;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // All the trackInfo fields are set before showDialog, because onPrepareDialog
                    // reads them to fill the dialog.
                    showDialog(2);
                    // Remembering the uri makes isNewBadHtml return false next time, so the same
                    // stream shows its title alone without another fetch.
                    if (item.trackType.isLiveStream() && (trackInfo == null || trackInfo == StreamMetadata.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Returns false without a cache service or with a null or empty name; the file is looked up
     * relative to the service's cache directory.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Callers have already set the playlist field to newPlaylist. If the service's playlist is not
     * isEqualTo it, a different id leaves the service untouched; with the same id, the current
     * track's index is carried over. The service's playback state is copied onto the new playlist
     * and the new playlist is installed, along with player type 0.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.verify();
                if (!playerPlaylist.isEqualTo(playlist)) {
                    // A service playing some other playlist is left alone, so a reload of this
                    // screen's list never replaces it.
                    if (!playerPlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    int savedIndex = playerPlaylist.getCurrentIndex();
                    // The service's saved index is kept while it still points at the service's
                    // current item. Otherwise the item is searched for in the new playlist, by
                    // item and then by uri. Example: the service's index 2 no longer holds its
                    // current track X, and X sits at index 5 in the new list, so 5 is used.
                    if (savedIndex == -1 ||
                            !AudioItem.areSame(playerPlaylist.getItem(savedIndex), audioService.getCurrentItem())) {
                        // Current item has changed, so find it in the new playlist.
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            savedIndex = newPlaylist.indexOf(selectedItem);
                            if (savedIndex == -1) {
                                savedIndex = newPlaylist.indexOfUri(selectedItem.uri);
                            }
                        } else {
                            savedIndex = -1;
                        }
                    }
                    // Save current index.
                    if (newPlaylist.isValidIndex(savedIndex)) {
                        newPlaylist.setCurrentIndex(savedIndex);
                    }
                }
                // Copied even when the lists are isEqualTo, so the new playlist starts with the
                // service's current playback state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist at all, which then simply receives the
            // new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * A background pass that brings cache records in line with files on disk and with the player's
     * state. It returns whether anything changed, and onPostExecute then redraws the list. host
     * must be set before execute; startCacheSync does so.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        Audio622069 host;

        @Override
        protected final Object doInBackground(Object[] args) {
            // The playlist reference is read once, so if host.playlist is replaced during the run,
            // the loop keeps walking the list it started with.
            Playlist currentPlaylist = host.playlist;
            boolean refreshUI = false;
            // Without a cache service, or a playlist, nothing is checked and false is returned.
            if (currentPlaylist != null && host.audioCacheService != null) {
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                boolean downloadMissingFiles = CacheSettings.isDownloaderEnabled();
                AudioService player = host.audioService;
                if (player != null) {
                    boolean isSameList = currentPlaylist.hasSameId(player.getPlaylist());
                    // When the service holds another list, the current item is AudioItem.empty()
                    // rather than the service's item, so rows are never matched against a track
                    // from a different list.
                    AudioItem current = isSameList ? player.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isSame = item.isSameTrack(current);
                        if (host.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                            // A record marked downloaded whose file is gone, or whose cache is
                            // disabled, is marked not completed.
                            if (cacheItem.downloaded) {
                                // Check if file still exists and fix up completed status if not.
                                if (!(cacheAvailable && host.cachedFileExists(cacheItem.fileName))) {
                                    host.audioCacheService.setCompleted(uri, false);
                                    refreshUI = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A record in state DOWNLOADED but not flagged downloaded is
                                // marked completed if its file exists and reset to NONE otherwise;
                                // either way the list needs redrawing.
                                if (cacheAvailable && host.cachedFileExists(cacheItem.fileName)) {
                                    host.audioCacheService.setCompleted(uri, true);
                                } else {
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                refreshUI = true;
                            }
                            // The state is read from the CacheItem fetched before the updates
                            // above, so this branch sees the state as it was when the row was
                            // examined.
                            CacheItem.CacheState states = cacheItem.state;
                            // With the downloader enabled, a record still QUEUED is queued again,
                            // as long as its item is cacheable and not a live stream.
                            if (downloadMissingFiles && states == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                    // Restart a download that did not complete.
                                    host.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((states == CacheItem.CacheState.PLAYING
                                    || states == CacheItem.CacheState.STREAMING)
                                    && (!isSameList || !isSame)) {
                                // A PLAYING or STREAMING mark on any row other than the service's
                                // current track of this list becomes STOPPED.
                                host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                refreshUI = true;
                            }
                        }

                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // player. A stopped player leaves the record as it is, which the continue
                        // below does.
                        if (isSameList && isSame) {
                            AudioCacheService audioCacheService;
                            CacheItem.CacheState state;
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!player.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }
                            audioCacheService = host.audioCacheService;
                            audioCacheService.setStatus(uri, state);
                            refreshUI = true;
                        }
                    }
                } else {
                    // With no service bound, only the download records are checked; playback
                    // states are left untouched.
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (host.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                                // completed requires both an enabled cache and the file on disk,
                                // the same test as in the service branch.
                                boolean completed = cacheAvailable && host.cachedFileExists(cacheItem.fileName);
                                if (cacheItem.downloaded) {
                                    // Check if file still exists and fix up completed status if not.
                                    if (completed) {
                                        continue;
                                    }
                                    host.audioCacheService.setCompleted(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (completed) {
                                        host.audioCacheService.setCompleted(uri, true);
                                    } else {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshUI = true;
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService cacheService = host.audioCacheService;
            }

            // Autoboxed to a Boolean, which onPostExecute casts back.
            return refreshUI;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg) {
            Boolean didChange = (Boolean) arg;
            // A cancelled task never redraws, so a newer pass started by startCacheSync owns the
            // final refresh.
            if (!isCancelled() && didChange && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * At most one pass is tracked: startCacheSync cancels the previous one and onStop cancels and
     * drops it.
     */
    private PlaylistCacheTask cacheTask;

    // Blinks the current time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time view between visible and invisible; nothing happens
            // until the view has been found. The blinker is started on Paused states and stopped
            // by resetTitleBlink and onDestroy.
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
     * Only acts once the current-time view has been looked up; it then stops the blinker and
     * leaves the time visible, so blinking never ends with the time hidden.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs on the seek bar's message queue once a second while playing. It stops when the service
     * is gone, when onStop has dropped the seek bar, or once the service is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int curPos = audioService.getCurrentPosition();
            // A -1 position from the service is shown as 0:00.
            if (curPos != -1) {
                seekBar.setProgress(curPos);
                setCurrentTime(getTimeText(curPos));
            } else {
                seekBar.setProgress(curPos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Formatting of milliseconds into text is left entirely to TimeFormatter.
     */
    private static String getTimeText(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Play hands the playlist to the service and starts the current index (0 with no playlist).
     * Pause and stop only send service actions. prev and next go to the service when it holds this
     * playlist, and otherwise only move the local selection. The shuffle and repeat indicators
     * cycle the effective modes.
     */
    @Override
    public void onClick(View buttonView) {
        if (buttonView == null) {
            return;
        }
        int id = buttonView.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // The button replays the playlist's current index, so prev and next used while
                // stopped choose which track play starts with.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()));
            } else {
                // Not playing this playlist: only the local current index moves and the rows are
                // redrawn, so the highlighted track changes without starting playback.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes starting from the effective mode, which
            // normally comes from preferences.
            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each
            // step.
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
            }
        }
    }

    /**
     * SEQUENTIAL, and any unknown mode, draws the shuffle icon in the inactive tint; SHUFFLE keeps
     * the current drawable and switches to the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * OFF uses the plain repeat icon in the inactive tint; ONE_TRACK uses the repeat-one icon; the
     * two active modes are tinted with the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Present only while the menu keeps its refresh entry; showRefreshAction and hideRefreshAction
     * work through it.
     */
    private MenuItem refreshItem;
    /**
     * True while a refresh indicator is owed but could not be shown yet; saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Set when the playlist is expandable; it decides whether the refresh entry stays in the menu.
     */
    private boolean refreshNeeded;

    /**
     * Share is either pinned as an always-shown icon or removed. Refresh stays only for expandable
     * playlists, and an indicator requested before the menu existed is shown now. The menu is then
     * passed to the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // This makes share always be an icon and never overflow.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Expandable playlists get a refresh option.
        if (refreshNeeded) {
            // The item reference is taken before showRefreshAction runs, so the owed indicator can
            // now be expanded.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Whatever the base overload returns decides whether the menu is shown.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Returns true for the items handled here and otherwise defers to the base class. The repeat
     * entries need a playlist. The shuffle entries change the mode but leave handled false, so the
     * base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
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
            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            // The scroll position is saved before the expansion replaces the list, so refreshList
            // can restore it when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Shares a plain-text intent. With a prepared service the text is the now-playing
            // title, with the uri appended for remote items. Otherwise the playlist's current item
            // is described, and with neither, the station name for currentSourceId is used.
            case R.id.share:
                String nowPlaying = "";
                // The title is skipped when it equals the no_track placeholder, so only real track
                // text is shared.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText already wraps its result in listening_to, or returns ""
                    // so the fallback below applies.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                String text = nowPlaying.length() != 0 ? nowPlaying :
                        getString(R.string.listening_to, StationNames.getName(this, currentSourceId));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, and appends the uri for URL
     * items. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
     * Without a title the uri alone is used. A non-empty result is wrapped in the listening_to
     * string, and an empty one is returned as "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String playlistTitle = item.title;
            if (playlistTitle != null && playlistTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Only the parts present are joined, with ", " between them, so no stray commas or
                // empty brackets appear.
                if (haveArtist || haveAlbum || haveYear) {
                    title += playlistTitle + " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                title += ", " + year;
                            }
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                } else {
                    title = playlistTitle;
                }
                // Remote items also get their uri appended after a space, so the shared text
                // includes where to listen.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // An item with no title falls back to its uri; with neither, the result is "" and
                // callers use the station-name text.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }


    /**
     * The item id is the row position and the group id the action. Every handled group returns
     * true, and groups not listed go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // -1 means the menu item carries no row.
        if (position == -1) {
            // No row position was given.
            return super.onContextItemSelected(item);
        }
        boolean logEvent = false;
        int groupId = item.getGroupId();
        Intent intent = null;
        switch (groupId) {
            // Group 6 only records the item and shows the progress dialog; onPrepareDialog for id
            // 3 starts the actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem detail = playlist.getItem(position);
                    if (detail != null) {
                        trackInfoItem = detail;
                        showDialog(3);
                    }
                }
                break;

            // Groups 1 to 3 first need permission to write system settings, then storage
            // permission. Example on API 23+ without the settings grant: confirm dialog, system
            // screen, onActivityResult code 50, setAsSoundWithPermission, storage request,
            // setAsSound.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsThenSet(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsThenSet(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsThenSet(3, position);
                    }
                }
                break;

            // Shares the chosen row's description; without a usable item or playlist only a toast
            // is shown and no intent is started.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem node = playlist.getItem(position);
                        if (node != null) {
                            String nowPlaying = buildNowPlayingText(node);
                            String text = nowPlaying.length() != 0 ? nowPlaying :
                                    getString(R.string.listening_to, StationNames.getName(this, currentSourceId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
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

            // Group 11 downloads a cacheable, non-live track and plays it when done. A play intent
            // for AudioService carries the row, the playlist id, the manager prefix, the title and
            // a PendingIntent that reloads the playlist file. It is wrapped in a PendingIntent and
            // handed either to the bound cache service or, via a DOWNLOAD intent with AUTOPLAY, to
            // the cache service.
            case 11:
                if (playlist != null) {
                    AudioItem detail = playlist.getItem(position);
                    if (detail != null && detail.isCacheable() && !detail.trackType.isLiveStream()) {
                        // Both PendingIntents get fresh request codes from RequestCodes.next(), so
                        // that PendingIntents built from matching intents, which the system would
                        // otherwise treat as one, are kept separate.
                        int playIntentId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = detail.title;
                        // Build intent and send to automatically load the current
                        // playlist, select the current track, and play it.
                        intent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio622069_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                        }
                        // The load intent travels with the play intent, so the playlist can be
                        // loaded from its file before play is handled.
                        Intent loadPlaylistIntent = Audio622069_PlaylistManager.createLoadIntent(this,
                                "Audio622069_playlist.json");
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadPlaylistIntent,
                                        0));
                        PendingIntent playIntent = PendingIntent.getService(this,
                                playIntentId,
                                intent,
                                0);
                        // A null PendingIntent means nothing could be sent, and the user gets an
                        // error toast instead.
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(detail.uri, false, true, playIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", detail.uri);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Group 12 downloads without playing, through the bound service when there is one,
            // otherwise through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem detail = playlist.getItem(position);
                    if (detail != null && detail.isCacheable() && !detail.trackType.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", detail.uri);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(detail.uri);
                        }
                    }
                }
                break;

            // Group 13 only acts through a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem detail = playlist.getItem(position);
                    if (detail != null) {
                        audioCacheService.cancelDownload(detail.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row and mark the event for logging.
            case 14:
            case 15:
                playTrackAt(position);
                logEvent = true;
                break;

            // Pause is sent only when the service holds this playlist and the row is its current
            // track, so other rows cannot pause an unrelated track.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // For the track now playing, the player seeks to 0 and the stored cache position is
            // zeroed. For other rows only the stored position is zeroed, which needs a bound cache
            // service. The rows are redrawn when anything was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Group 19 deletes the row's cached file, through the bound service or by a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem detail = playlist.getItem(position);
                    if (detail != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", detail.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(detail.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Only groups 11, 14 and 15 mark the event for logging.
        if (logEvent) {
            getEventKey();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the running info task.
     * Dialog 2 is the info dialog. Its view is inflated once and kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and OK or back clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The dialog is only removed here when a task is running; otherwise the
                        // system's cancel handling closes it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            // The view reference is replaced on each creation; onPrepareDialog always reads the
            // current one.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For id 2 the dialog is filled from the trackInfo fields. For id 3 the fetch that produces
     * those fields is started, and it ends in showDialog(2).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless a result is meant to be shown and the view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title still shows a line, with the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section's heading, divider line and text are shown together for
                // non-empty text and hidden together with GONE, so empty fields leave no gap.
                // Artist, album, year, stream details and description all follow this pattern.
                View label = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Posting waits until the scroll view has been laid out, so the position
                        // saved in onSaveInstanceState can be applied after recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Restore the saved scroll position once the view is laid out.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            // Chooses how to fetch: live streams use ShoutcastInfoTask, unless the same uri failed
            // last time; assets use AssetInfoTask on an opened file descriptor; all other items
            // use StreamInfoTask on the uri. Results arrive through a TrackInfoListener, and the
            // running task is kept in trackInfoTask so cancel and onDestroy can stop it.
            case 3: {
                final AudioItem item = trackInfoItem;
                // Without a pending item nothing is fetched and a toast is posted.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio622069.this,
                                        R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }
                if (item.trackType.isLiveStream()) {
                    // Only a stream not recorded as failed is queried; a repeat of the last failed
                    // uri goes straight to the title-only dialog.
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            public void onFailure() {
                                // Failure is shown as a title-only dialog, and showTrackInfo
                                // records the uri so it is not queried again.
                                showTrackInfo(item, StreamMetadata.empty());
                            }

                            @Override
                            public void onTrackInfoUpdated(StreamMetadata trackInfo2) {
                                showTrackInfo(item, trackInfo2);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                trackInfoItem = item;
                // For non-live items, success and failure both clear the task and pending item at
                // once, then post the dialog work to the handler.
                TrackInfoListener listener = new TrackInfoListener() {
                    public void onFailure() {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio622069.this,
                                            getString(R.string.unable_to_get_track_info, item.title),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }

                    @Override
                    public void onTrackInfoUpdated(final StreamMetadata metadata) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    String title = metadata != null ? metadata.title : null;
                                    String artist = metadata != null ? metadata.artist : null;
                                    String album = metadata != null ? metadata.album : null;
                                    String year = metadata != null ? metadata.year : null;
                                    // A metadata title is preferred, with the item's title as
                                    // fallback; missing artist, album or year become "", so
                                    // onPrepareDialog hides those sections.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoArtist = artist != null ? artist : "";
                                    trackInfoAlbum = album != null ? album : "";
                                    trackInfoYear = year != null ? year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String assetPath = item.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder uses the uri alone.
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            assetPath = assetFolder + "/" + assetPath;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio622069.this,
                                            getString(R.string.unable_to_get_track_info, item.title),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                break;
            }
        }
    }

    /**
     * Inflates the control bar, wires the buttons and list, and restores the track-info and status
     * state from the bundle. It then settles the auto-play request and obtains the playlist: built
     * at once for fixed resource lists, or through the manager for expandable ones. Volume keys,
     * ads and colours are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622069_activity_title);

        ViewStub toolbar = (ViewStub) findViewById(R.id.music_controls);
        if (toolbar != null) {
            toolbar.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id given in its own layout, which later
            // lookups of R.id.music_controls rely on.
            toolbar.setInflatedId(View.NO_ID);
            View view = toolbar.inflate();
            if (view == null) {
                toolbar.setVisibility(View.GONE);
            }
        }
        // The buttons cached here are reused by updatePlayPauseButtons, which only looks them up
        // when still null.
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
        // The list is set up before any playlist code runs, since refreshList and playTrackAt
        // dereference recyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        Intent intent = null;
        boolean fromNotification = false;
        boolean trackInfoPending = false;
        // A dialog that was showing, or a fetch that was pending, at recreation sets
        // trackInfoPending, which forces a fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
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
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        if (intent != null) {
            // Only a fresh creation honours AutoPlayTrack, so rotating the screen does not start
            // the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher gives true, a launch with fromNotification
        // true gives false, and any recreation with a bundle gives false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // When the manager is not already loading, an expandable playlist is loaded through it;
        // any other playlist is built straight from the resource arrays and shown at once.
        if (!Audio622069_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio622069_track_types,
                    R.array.Audio622069_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day in milliseconds: 24*60*60*1000 = 86,400,000.
                long maxAgeMilliSecs = 24 * 60 * 60 * 1000;
                // A track-info dialog being restored asks for age 0 instead.
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMilliSecs = 0;
                }
                loadPlaylist(maxAgeMilliSecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.templateName = "Audio622069/playlist_84";
                expander = expander.fromResources(this, R.array.Audio622069_track_files, R.array.Audio622069_track_titles,
                        R.array.Audio622069_track_descriptions,
                        R.array.Audio622069_track_types);
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Loading started in the service, so the playlist arrives by broadcast.

            // Refresh is always needed if the playlist is expandable.
            if (savedInstanceState == null) {
                // On a fresh creation expandability is worked out again; a recreation keeps the
                // values restored from the bundle.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio622069_track_types,
                        R.array.Audio622069_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion already running gets its refresh indicator back; it is owed until the
            // menu exists.
            if (Audio622069_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors derive the accent from the toolbar theme until
        // onToolbarSwatchReady supplies colours.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads are set up again in the same container once the base class signals its delayed load.
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so refreshList can restore the scroll position when the list is
        // rebuilt.
        saveListPosition();
        configChanging = false;
    }

    /**
     * For expandable playlists, the manager's saved status decides what happens on return:
     * EXPANDED expands again, SAVED reloads with a one-day age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio622069_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 86,400,000 ms, the same one-day age onCreate uses.
                long maxAgeMilliSecs = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMilliSecs);
            }
        }
    }

    /**
     * Keys here must match the reads in onCreate. The pending item is saved only when present, and
     * the dialog's scroll position only while it is showing; otherwise trackInfoScrollY falls back
     * to 0 when read.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // statusText is restored in onCreate through setTrackTitle, so the title shows again
        // before the service connects.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reads the playback mode, binds AudioService once, registers the service, ringtone,
     * playlist-manager and cache receivers, binds the cache service and refreshes the controls.
     * Receivers are created only when null, and onStop sets them back to null, so each start
     * registers them exactly once.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound) {
            // The serviceBinding guard keeps a bind already in progress from being requested
            // again.
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // LocalBroadcastManager delivers only broadcasts sent within this app's process.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622069.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622069.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622069.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // bind to the cache service
        if (!cacheBound) {
            // The result is stored directly, so a refused bind leaves cacheBound false and the
            // next onStart tries again.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
                    null,
                    this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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

        // Runs before the service connects, so at first it usually shows the disabled zero state.
        updateControls();
    }



    /**
     * For expandable playlists the list is saved unless the manager is already saving. The cache
     * pass is cancelled, both services are unbound and all four receivers are unregistered,
     * mirroring onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio622069_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Also unbinds when the connection is still pending, since serviceBinding is set as soon
        // as the bind is requested.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Allow GC of items with operations that are no longer valid.
        trackTitleView = null;
        seekBar = null;

        // Also clears any owed indicator, so a restarted screen does not show a spinner for work
        // it no longer tracks.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // The blinker is stopped so it no longer toggles views after the activity is gone.
        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int id = 0;
                switch (repeatMode) {
                    // Any unexpected repeat mode falls through to OFF.
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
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
     * Reacts to the service's state, position, text and error broadcasts, but only while the
     * service holds this activity's playlist; that check also fails when no service is bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // When this playlist is not playing, block play/pause/track change broadcasts.
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and resets the position and
                    // blinking, treating it like playing for the controls.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing re-runs updateControls, which sets the duration and starts
                    // progressUpdater.
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                    }
                    break;

                    // Paused shows play and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    // The seek bar is looked up again because onStop may have dropped it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // After a stop the title is cleared unless it already shows the
                        // placeholder.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the rows so their look follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                // Update UI based on seek position.
                if (seekBar != null) {
                    // A missing position extra is treated as 0.
                    int seekPos = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(getTimeText(seekPos));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. When the service is Stopped and
                // the title shows anything else, the incoming text is replaced by "", clearing the
                // title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        // Keep most recent status update if not updating with real track.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing needed for track change alone.
            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                // Show the error message in place of the track title.
                String message = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                // A null error message leaves the current title unchanged.
                if (message != null) {
                    setTrackTitle(message);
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
                // LOADED starts a new reconciliation pass; every other cache broadcast only
                // redraws the rows.
                startCacheSync();
            } else if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts a new PlaylistCacheTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // A fresh task is needed each time, since an AsyncTask instance can only be executed once.
        cacheTask = new PlaylistCacheTask();
        cacheTask.host = this;
        cacheTask.execute();
    }

    /**
     * LOADED and EXPANDED both install the manager's static playlist with the effective modes,
     * sync it with the service and redraw. LOADED also saves and refreshes the controls, while
     * EXPANDED hides the refresh indicator. NOT_LOADED falls back to expanding from resources, and
     * an ERROR with status ERROR_EXPANDING hides the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateOriginalPlaylistFromService = false;
            if ("com.mivorio.dev731714.app796868.Audio622069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist playerPlaylist = audioService.getPlaylist();
                    // Computed against the old playlist field, before it is replaced: the service
                    // gets the new list only if it had none or held the same id.
                    updateOriginalPlaylistFromService = playerPlaylist == null || playerPlaylist.hasSameId(playlist);
                }

                // Retrieve playlist from service.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // The list comes from the manager's static holder, the same one expandPlaylist and
                // savePlaylist write to.
                Playlist newPlaylist = Audio622069_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateServicePlaylist runs before refreshList, so the current index carried
                    // over from the player is in place when the list and auto-play logic run.
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // The loaded list is written straight back through the manager, keeping its
                    // file in step with the modes just applied.
                    savePlaylist();

                    // This flag is only set true when audioService was non-null above.
                    if (updateOriginalPlaylistFromService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateControls();

                    if (audioService != null) {
                        // Determine initial playback state and configure controls based on it.
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio622069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist playerPlaylist = audioService.getPlaylist();
                    updateOriginalPlaylistFromService = playerPlaylist == null || playerPlaylist.hasSameId(playlist);
                }

                // Retrieve playlist from service.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio622069_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if (updateOriginalPlaylistFromService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Hidden whether or not a new playlist arrived, so the indicator never stays
                // expanded after an expansion finishes.
                hideRefreshAction();
            } else if ("com.mivorio.dev731714.app796868.Audio622069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.Audio622069.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status text must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything here.
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

}
