/*
 * Shows one fixed audio playlist in a list, plays it through a bound AudioService and keeps
 * offline copies through a bound AudioCacheService. On creation the playlist is either built
 * straight from resource arrays or requested from Audio621993_PlaylistManager, whose local
 * broadcasts (load, expand, error) are handled by PlaylistManagerReceiver, which installs the
 * result in the adapter and the player. Player broadcasts drive the seek bar, time labels, title
 * and play/pause buttons, while CacheSyncTask checks each track's cache record against the files
 * on disk and the current playback state. Service bindings and the four receivers are created in
 * onStart and released in onStop, so all service-dependent code must tolerate a null service
 * between those calls. Context menu groups choose per-track actions: ringtone, notification or
 * alarm sound behind a write-settings then storage permission flow, sharing, a track info dialog,
 * and cache download controls.
 */
package com.mivorio.dev731714.app796868;

import android.Manifest;
import android.app.Activity;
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
 * Acts as its own click listener for the transport controls and as the adapter's row-click and
 * context-menu listener, so row positions arrive here as playlist indexes.
 */
public class Audio621993 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * One checker shared by every instance of the class; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * Passed to StationNames.getName to build the fallback share text when nothing better can be
     * said about the current track.
     */
    int headerIconRes = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    private int accentColor;
    /**
     * The trackInfo fields hold the contents of the track info dialog (id 2); showTrackInfo fills
     * them, onPrepareDialog reads them, and they are saved and restored across configuration
     * changes so the dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState and reapplied
     * by a posted scrollTo once the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Item whose info lookup is in progress; set before showDialog(3), cleared when the lookup
     * reports back or is cancelled. A value surviving in saved state makes onCreate treat the
     * restart as resuming that lookup.
     */
    AudioItem pendingItem;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Uri of the last live stream whose lookup returned no info; isNewHtml compares against it so
     * the same failing stream is not queried again. Volatile because lookups report back from task
     * threads.
     */
    volatile String lastBadHtml;
    /**
     * The running info task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask lookupTask;
    private int lastRotation = -1;
    boolean showingTrackInfo;
    /**
     * True when the resource track list needs expansion by the playlist manager; decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; asks for track 0 to
     * start once both the playlist and the player service are ready. Cleared after one attempt.
     */
    private boolean autoLoadPlaylist;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefresh;
    /**
     * Remembers a request to show refresh progress made before the options menu existed, so
     * onCreateOptionsMenu can apply it later.
     */
    private boolean startProgressWhenReady;
    private boolean retainingInstance;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) of a ringtone request waiting on a
     * permission flow; -1 when none is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the playlist index of the item the pending request targets, as
     * stored by requestWriteSettingsPermission and ensureWritePermission; -1 when none.
     */
    private int pendingRingtoneType = -1;
    private MenuItem refreshItem;
    private Playlist playlist;
    private String statusText;
    private PlaylistLoadTask cacheLoader;
    /**
     * Set in cacheConnection.onServiceConnected and cleared on disconnect; every cache action
     * checks it for null and falls back to starting the service with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * True from a successful bindService call until onStop unbinds, so onStart binds the cache
     * only once.
     */
    private boolean cacheBound;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Track index requested by the launch intent; -1 means none. Consumed once, by whichever of
     * setupAdapter or onServiceConnected finds both playlist and service ready first.
     */
    private int autoPlayTrack = -1;
    /**
     * A single Toast is reused so quick mode changes replace the text instead of queueing several
     * toasts.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    /**
     * Starting colors for controls and inactive indicators; applyToolbarColors replaces both from
     * the theme or the toolbar swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int iconTintColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true in onServiceConnected; bindRequested is set as soon as bindService
     * is called, so onStart and playTrack do not bind a second time while the connection is still
     * pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean shareActionEnabled = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time label between visible and invisible, producing the blink
     * used while playback is paused; startBlinking stops it and leaves the label shown.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and current time from the service, then reposts itself after 1000 ms
     * only while the service reports playing, so the loop ends on its own at pause or stop and is
     * restarted by updatePlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // The service reports -1 when it has no position; that case shows "0:00".
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps a RingtoneManager type to its display label for error toasts. Any other value throws
     * IllegalArgumentException; callers in this class pass only the three types chosen from
     * request codes 1 to 3.
     */
    private String getRingtoneTypeName(final int type) {
        final int id;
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
     * Asks the playlist manager to expand the resource track list. A template playlist carrying
     * the current shuffle and repeat modes is placed in the manager's static slot, then the EXPAND
     * intent passes the resource array ids and output file name; PlaylistManagerReceiver handles
     * the PLAYLIST_EXPANDED or ERROR broadcast that follows.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621993.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio621993_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio621993/playlist_33";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        final Playlist playlist = expander.build();
        // The template is stored before the intent is sent so it is in place when the manager
        // handles EXPAND.
        Audio621993_PlaylistManager.setPlaylist(playlist);

        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio621993_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio621993_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio621993_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio621993_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621993_playlist.json");
        // With this flag the expanded playlist is written to the JSON file, which is why the
        // PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows progress on the refresh action until the receiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        showRefreshItem();
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the maximum age the
     * caller accepts; onCreate passes 86,400,000 ms (1000 * 60 * 60 * 24, one day) or 0. A
     * PLAYLIST_NOT_LOADED reply makes the receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621993.PlaylistManager.action.LOAD",
                null, this, Audio621993_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621993_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share clickListener, which tells them apart by the `which` argument;
     * cancelListener covers back-press dismissal so pending request state can be reset there too.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and, for ringtones only, that the device has telephony; each
     * failure shows its own toast. Otherwise SetRingtoneService receives the item, playlist folder
     * and type. Example: index 5 in a three-item playlist fails isValidIndex and shows the
     * could-not-get-item toast.
     */
    private void setAsRingtone(final int itemIndex, final int type) {
        if (isExternalStorageMounted()) {
            final Playlist playlist = this.playlist;
            if (playlist != null) {
                final AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        final String ringtoneType = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneType), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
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
            final String ringtoneType = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneType), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With -1 the control color comes from the toolbar theme (left unchanged if the theme
     * attribute is missing); any other value is used directly. iconTintColor is then derived as
     * the theme's inactive version of that color, for shuffle and repeat indicators that are off.
     */
    private void applyToolbarColors(final int swatchColorAsPrimary) {
        if (swatchColorAsPrimary == -1) {
            final int themeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = swatchColorAsPrimary;
        }

        // iconTintColor falls back to primaryColor itself when no toolbar theme is defined.
        iconTintColor = primaryColor;
        final int themeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconTintColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, themeId), primaryColor);
        }

        // Views are looked up here rather than taken from fields because this can run before those
        // fields are set and the music controls may not be inflated.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }

        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Rebuilds the player area from the service: with no service or another playlist playing it
     * shows an idle "no track" state; otherwise it sets the seek range and times, keeps the
     * progress loop running and installs the seek listener. The seek bar is looked up on every
     * call because onStop drops the cached view.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Idle state also redraws the list so no row still shows playing state.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                startBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing is shown yet or the placeholder is
                    // shown; playTrack nulls titleView to force this, while an error text from a
                    // broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // Seek bar max and progress share the service's time units, so getDuration and
                    // getCurrentPosition are used directly; -1 from either is shown as "0:00".
                    final int currentTime = audioService.getCurrentPosition();
                    final String currentTimeString;
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        currentTimeString = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTimeText(currentTimeString);

                    final int totalTime = audioService.getDuration();
                    final String totalTimeString;
                    if (totalTime != -1) {
                        totalTimeString = TimeFormatter.format(totalTime);
                    } else {
                        totalTimeString = "0:00";
                    }
                    setTotalTimeText(totalTimeString);

                    // Starts the one-second refresh loop only while playing; a paused or
                    // prepared-but-idle track stays static.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Not prepared yet: the bar is enabled but left at 0 until a later state
                    // broadcast calls this again.
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. User drags seek the service only when it
                // plays this playlist, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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
                // Play/pause visibility is settled last so it reflects the state just read.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Stops the blink timer and forces the current time visible; called whenever playback leaves
     * the paused state.
     */
    private void startBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the view is missing, because it is saved in instance state
     * and compared against the placeholder elsewhere.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The pause button shows only when status is true and the service is on this playlist;
     * otherwise play shows. Example: status true while the service plays another playlist still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean status) {
        boolean playVisible = status && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compares playlist ids, not instances or playback state, so a stopped service that still
     * holds this playlist counts.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()));
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Marks the position current, takes the item from the adapter, and only with both an item and
     * a bound service hands the playlist to the service and sends its play action with the index.
     * Without a binding it binds, and onServiceConnected refreshes the UI; otherwise the UI is
     * refreshed now.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view lets the next updatePlaybackUi write the new track's
            // title.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * On connection the UI is rebuilt, the blink restarted if this playlist is paused, and the
     * activity and service are reconciled: a service holding a non-empty playlist with the same id
     * supplies the shared instance, an empty service receives ours. Then a pending autoplay
     * request is tried once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.hasSameId(servicePlaylist)) {
                        // Adopting the service's instance keeps the current index and state
                        // changed by the service visible to the list without copying.
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist (or an empty one), so this activity's playlist
                    // becomes its queue.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }
                // Autoplay is allowed when the service is stopped, or paused on some other
                // playlist. Example: paused on this playlist gives false, so reopening the screen
                // does not restart what the user paused.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                // An explicit track index wins over the fresh-launch autoplay; both requests are
                // cleared after one attempt whether or not playback started.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoLoadPlaylist = false;
                } else if (autoLoadPlaylist) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoLoadPlaylist = false;
                }
            }
            // The indicators are refreshed here because getShuffleMode and getRepeatMode may now
            // fall back to the service's values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once bound, the cache service selects its shared data file, merges this activity's own cache
     * file into it, and the list adapter is given the service so rows can show cache state; a sync
     * pass then reconciles records with disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio621993_cache.dat");
            // the rows show the tracks' cache state
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter keeps the old reference; the next setupAdapter call supplies the current
            // value.
            cacheService = null;
            cacheLoader = null;
        }
    };

    /**
     * Returns the stored mode, SEQUENTIAL when the key is absent, and null only when no
     * preferences object is available. Enum.valueOf throws for a stored name that is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        final SharedPreferences prefs = getPrefs();
        final Playlist.ShuffleMode mode;
        if (prefs != null) {
            final String prefValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(prefValue);
        } else {
            mode = null;
        }
        return mode;
    }

    /**
     * Same lookup as loadShufflePref for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        final SharedPreferences prefs = getPrefs();
        final Playlist.RepeatMode mode;
        if (prefs != null) {
            final String prefValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(prefValue);
        } else {
            mode = null;
        }
        return mode;
    }

    /**
     * The stored preference wins whenever preferences exist; only without them does the mode come
     * from this playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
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

    /**
     * Applies the mode to this playlist and to the service's playlist, shuffling each when
     * switching to SHUFFLE. The service's playlist is shuffled only when it is a different object,
     * so a shared instance is not shuffled twice. The mode is then shown, stored with a
     * synchronous commit, and announced when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This local shadows the field; `this.playlist` below refers to the activity's own
        // playlist.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !playlist.isSameInstance(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Unlike shuffle, repeat is set on the service through its setter and copied onto this
     * playlist; then the indicator, stored preference and optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Empty or null text is ignored; otherwise the shared Toast is created once and its text
     * replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" with only the present parts and separators between
     * them, appending the uri for remote items; an untitled item yields its uri alone. Example:
     * title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)"; artist "B" alone
     * gives "Song (B)".
     */
    private String buildNowPlayingText(final AudioItem item) {
        String result = "";
        if (item != null) {
            final String titleToUse = item.title;
            if (titleToUse != null && titleToUse.length() > 0) {
                result = titleToUse;
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    result = result + " (";
                    if (hasAlbum) {
                        result = result + album;
                        if (hasArtist) {
                            result = result + ", ";
                        }
                    }
                    if (hasArtist) {
                        result = result + artist;
                    }
                    if (hasYear) {
                        if (hasAlbum || hasArtist) {
                            result = result + ", ";
                        }
                        result = result + year;
                    }
                    result = result + ")";
                }
                // Remote tracks carry their link so the shared text points somewhere reachable.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    result = result + item.uri;
                }

            } else {
                final String fileUri = item.uri;
                if (fileUri != null && fileUri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to format. An empty one, as for a null
        // item, is returned as "".
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reacts to the player service's broadcasts, but only while the service is on this playlist,
     * so another activity's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                // Preparing already shows the pause button and a zeroed position, so the user sees
                // the tap take effect before audio starts.
                if (state == AudioService.PlaybackState.Preparing) {
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    startBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                } else if (state == AudioService.PlaybackState.Playing) {
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    startBlinking();

                } else if (state == AudioService.PlaybackState.Paused) {
                    updatePlayPauseButtons(false);
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                } else if (state == AudioService.PlaybackState.Stopped) {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    startBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                }

                // Every state change redraws the rows so their state matches the player.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in the same units as the seek bar's max, so it is applied
                // directly; 0 when the extra is missing.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the placeholder; a real text arriving while
                // stopped with a real title shown is blanked instead.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
            } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                // Player errors replace the title, and stay there because updatePlaybackUi only
                // overwrites the placeholder.
                final String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitleText(text);
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or swaps its playlist, attaches the cache service (null if
     * not yet bound), restarts the cache sync and restores the saved scroll position. When the
     * player service is already bound it also tries a pending autoplay; otherwise
     * onServiceConnected does that later.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621993));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        startCacheSync();
        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    final boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
                    // && binds tighter than ||, so this reads: stopped, or paused on a different
                    // playlist.
                    if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoLoadPlaylist) {
                    final boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                        playTrack(0);
                    }
                } else {
                    // With no pending request this returns early, so autoLoadPlaylist is not
                    // touched here.
                    return;
                }
                autoLoadPlaylist = false;
            }
        }
    }

    /**
     * Background pass over the playlist that aligns cache records with the files on disk and with
     * what the player is doing. It reads the activity's fields from the worker thread, stops early
     * when cancelled, and reports whether any record changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheSync before execute, so doInBackground always has it.
         */
        Audio621993 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            final Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {

                // When caching is disabled every downloaded record fails the completion test below
                // and is cleared.
                boolean shouldLoad = CacheSettings.isCacheEnabled();
                boolean isQueueOn = CacheSettings.isDownloaderEnabled();
                final AudioService playerService = activity.audioService;
                if (playerService != null) {
                    boolean isPlaylistPlaying = playlist.hasSameId(playerService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used as the
                    // comparison item for isSameTrack.
                    AudioItem playingItem = isPlaylistPlaying ? playerService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    // isCancelled is checked per item so a newer sync started by startCacheSync
                    // stops this one quickly.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fileUri = item.uri;
                        boolean isPlayingItem = item.isSameTrack(playingItem);

                        // Clear completed if the cached file is gone; queue pending downloads or stop stale playing states
                        if (activity.cacheService.containsItem(fileUri)) {
                            CacheItem ci = activity.cacheService.getCacheItem(fileUri);
                            // A record marked downloaded stays complete only if caching is
                            // enabled, it names a file and that file exists in the cache
                            // directory; otherwise the flag is cleared.
                            if (ci.downloaded) {
                                boolean isCompleted = (shouldLoad && activity.cacheService != null &&
                                        ci.fileName != null && ci.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCacheDirectory(), ci.fileName).exists());
                                if (!isCompleted) {
                                    activity.cacheService.setCompleted(fileUri, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCompleted = (shouldLoad && activity.cacheService != null &&
                                        ci.fileName != null && ci.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCacheDirectory(), ci.fileName).exists());
                                if (isCompleted) {
                                    activity.cacheService.setCompleted(fileUri, true);
                                } else {
                                    activity.cacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheState state = ci.state;
                            // Queued cacheable, non-live items are handed back to the downloader,
                            // only while the downloader is enabled.
                            if (isQueueOn && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable()) {
                                    if (!item.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isPlaylistPlaying || !isPlayingItem) {
                                    activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Update playing item
                        if (isPlaylistPlaying && isPlayingItem) {
                            if (playerService.isPlaying()) {
                                if (playerService.isStreaming()) {
                                    activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (playerService.isPaused()) {
                                activity.cacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }

                    }
                } else {

                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fileUri = item.uri;

                        // Clear completed if the cached file is gone
                        if (activity.cacheService.containsItem(fileUri)) {
                            CacheItem ci = activity.cacheService.getCacheItem(fileUri);
                            if (ci.downloaded) {
                                boolean isCompleted = (shouldLoad && activity.cacheService != null &&
                                        ci.fileName != null && ci.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCacheDirectory(), ci.fileName).exists());
                                if (!isCompleted) {
                                    activity.cacheService.setCompleted(fileUri, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCompleted = (shouldLoad && activity.cacheService != null &&
                                        ci.fileName != null && ci.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCacheDirectory(), ci.fileName).exists());
                                if (isCompleted) {
                                    activity.cacheService.setCompleted(fileUri, true);
                                } else {
                                    activity.cacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }

                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService aacs = activity.cacheService;
            }
            return changed;
        }

        /**
         * A cancelled or no-change pass does not redraw, so repeated syncs do not cause needless
         * list refreshes.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return helper.check(this, "material");
    }

    /**
     * Registered in onStart for the set-ringtone service's result and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED install the new playlist with
     * the current modes, pass it to the adapter and, when appropriate, the player; NOT_LOADED
     * falls back to expansion; an expansion error ends refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio621993.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when a service is bound and
                // holds no playlist or one with the previous playlist's id. Example: a service
                // playing another screen's playlist gives false, and its queue is left alone.
                boolean applyToService = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().hasSameId(playlist)));
                // Modes are read before the swap so the stored choices carry over to the loaded
                // playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio621993_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded playlist back with the modes just applied.
                    savePlaylist();
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // The player area and blink state are rebuilt because the playlist object just
                    // changed.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio621993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio621993.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean applyToService = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().hasSameId(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio621993_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev731714.app796868.Audio621993.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.Audio621993.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                // Only an expansion failure needs handling, to end the refresh progress started by
                // expandPlaylist.
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * Registered in onStart for the cache service's status, download, delete and load broadcasts.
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

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity is set before execute so doInBackground never sees a null reference.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * SEQUENTIAL resets the drawable and dims it with iconTintColor; SHUFFLE keeps the current
     * drawable and tints it with primaryColor so the active state stands out.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            int tintColor = iconTintColor;
            switch (mode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = iconTintColor;
                    break;
                case SHUFFLE:
                    tintColor = primaryColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF is dimmed; ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS to the plain
     * repeat drawable, both tinted with primaryColor by the final setColorFilter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int tintColor = iconTintColor;
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = iconTintColor;
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    tintColor = primaryColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes are stored under PLAYLIST_MODE and
        // REPEAT_MODE in this file.
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); below that there is no runtime check, so
     * this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending request, then asks the user to allow system-settings writes. OK opens the
     * system screen for this package with request code 50, and onActivityResult continues the
     * request; Cancel or dismissal clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * Second permission step: storage write access. Without it the request goes out either through
     * an explanation dialog or directly, and onRequestPermissionsResult finishes it using the
     * pending fields. With it, request codes 1, 2 and 3 set the item as ringtone, notification or
     * alarm sound, and the pending state is cleared.
     */
    private void ensureWritePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemIndex;
        boolean hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when OK is pressed; it was
                                        // set on entry, so the permission result comes back with
                                        // the original request code.
                                        ActivityCompat.requestPermissions(Audio621993.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Gives a freshly loaded playlist to the player while keeping the track it is on. If the
     * service holds a playlist with a different id (and different contents), nothing changes. With
     * the same id, the old index is kept if it still points at the service's current item,
     * otherwise that item is found in the new list by identity and then by uri. Example: old index
     * -1, current item at position 6 of the loaded list, so 6 becomes current.
     */
    private void applyPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {

            final Playlist oldServicePlaylist = audioService.getPlaylist();
            if (oldServicePlaylist != null) {
                Playlist.verify();
                // The caller has already set the playlist field to loadedPlaylist, so this
                // compares the service's old playlist with the newly loaded one.
                if (!oldServicePlaylist.isEqualTo(playlist)) {
                    if (!oldServicePlaylist.hasSameId(loadedPlaylist)) {
                        return;
                    }
                    int index = oldServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldServicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        final AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            index = loadedPlaylist.indexOf(oldItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the loaded
                    // playlist's current index as it was.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes over the player's state so saved state and list rows
                // agree with what is playing.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, a device with
     * no phone radio, returns false.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a menu created later does not show stale progress.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts the current playlist in the manager's static slot and asks the manager to write it to
     * the activity's JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621993.PlaylistManager.action.SAVE",
                null, this, Audio621993_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621993_playlist.json");
        Audio621993_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Keys for onSaveInstanceState and onCreate; both sides must use the same constants for state
     * to survive a restart.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Launch intent extras read in onCreate.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Keys written by saveListPosition into this activity's private preferences.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a click on a row no longer attached, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each added item carries the row position as its item id and the action as its group id (6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected dispatches on the
     * group. The ringtone entry needs telephony as well as its enable flag.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneOptionEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareOptionEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621993_activity_title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the system write-settings screen opened by requestWriteSettingsPermission. If
        // writing is now allowed and a request is pending, it moves on to the storage check;
        // otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    ensureWritePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls and the two mode indicators. Play, pause and stop talk to the
     * bound service; previous and next either go through the service when it plays this playlist
     * or only move this playlist's current index.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the service is asked for track 0.
                    final int whichTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", whichTrack);
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // The service only moves tracks when it plays this playlist; otherwise the local
                // index moves and the list redraws without starting playback.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceTrigger.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                final Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, announcing each step.
                final Playlist.RepeatMode mode = getRepeatMode();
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
    }

    /**
     * Inflates the music controls, wires listeners and the list, restores saved state, reads
     * launch extras, then obtains the playlist: from the manager when the track list is expandable
     * (unless the manager is still saving), otherwise built directly from resource arrays. Ads,
     * the screen rotation and theme colors are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean resumePlayback = false;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio621993_activity_title);
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated controls' own id, so findViewById(R.id.music_controls)
            // finds them in onToolbarSwatchReady.
            musicControlsStub.setInflatedId(View.NO_ID);
            final View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A lookup that was in progress before the restart marks this as a resume, which
            // changes the maximum age asked for below.
            if (pendingItem != null) {
                resumePlayback = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        boolean fromNotification = false;
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = launchIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Autoplay of the first track applies only to a fresh launch; a restored instance or a
        // launch from the notification keeps the current playback.
        autoLoadPlaylist = (savedInstanceState == null && !fromNotification);
        boolean isSaving = Audio621993_PlaylistManager.isSaving(this);
        // While the manager is still saving no load is started; on a fresh start the expandable
        // flags are only computed, and progress shows if an expansion is running.
        if (isSaving) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio621993_track_types,
                        R.array.Audio621993_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio621993_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            boolean expandable = Playlist.isExpandable(this,
                    R.array.Audio621993_track_types,
                    R.array.Audio621993_track_files);
            playlistExpandable = expandable;
            if (playlistExpandable) {
                // A normal start accepts a saved playlist up to one day old (1000 * 60 * 60 * 24 =
                // 86,400,000 ms); while showing track info or resuming a lookup, 0 is passed.
                final boolean reload = !showingTrackInfo && !resumePlayback;
                final long updateTime = reload ? 1000 * 60 * 60 * 24 : 0;
                needRefresh = true;
                loadPlaylist(updateTime);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.templateName = "Audio621993/playlist_33";
                final Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Audio621993_track_files,
                        R.array.Audio621993_track_titles,
                        R.array.Audio621993_track_descriptions,
                        R.array.Audio621993_track_types);
                withTracks.source = Playlist.Source.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.activityClassName = getClass().getName();
                playlist = withTracks.build();
                setupAdapter();
            }
        }
        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);
        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Theme-derived colors apply until onToolbarSwatchReady supplies swatch colors.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info lookup so its callback cannot touch a destroyed activity, and stops
     * the blink timer.
     */
    @Override
    public void onDestroy() {
        if (lookupTask != null) {
            lookupTask.cancel(true);
            lookupTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkHelper.stop();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the value already held is saved.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewView != null) {
                trackInfoScrollY = scrollViewView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A lookup is worth trying only for a non-null uri that did not fail last time.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called from the lookup tasks' callbacks and posts its work to the main thread through the
     * handler. It clears the lookup state, removes the progress dialog, fills the dialog fields
     * and shows dialog 2. A live stream with info gets its song title and a five-line status block
     * (online state, listeners, peak, max, bitrate); a failed live lookup records the uri so it is
     * not retried.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        lookupTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    final String shoutcastText;
                    // StreamMetadata.empty() is compared by reference, so only that exact object
                    // counts as no info.
                    boolean hasInfo = info != null && info != StreamMetadata.empty();
                    if (hasInfo && item.trackType.isLiveStream()) {
                        final String newline = System.getProperty("line.separator");
                        String titleAndArtist = item.title;
                        // The stream name and the current song are separated by a blank line, two
                        // line separators.
                        if (info.getSongTitle().length() > 0) {
                            titleAndArtist = titleAndArtist + newline + newline + info.getSongTitle();
                        }
                        trackInfoTitle = titleAndArtist;
                        String status;
                        // Any non-zero status counts as online.
                        if (info.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        String showingCurrentListeners =
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners);
                        String peakListeners =
                                getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners =
                                getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate =
                                getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcastText = status + newline
                                + showingCurrentListeners + newline
                                + peakListeners + newline
                                + maxListeners + newline
                                + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // A file's artist, album and year come from its tags; left empty, those rows
                    // are hidden when onPrepareDialog fills the dialog.
                    trackInfoArtist = hasInfo ? info.artist : "";
                    trackInfoAlbum = hasInfo ? info.album : "";
                    trackInfoYear = hasInfo ? info.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (!hasInfo && item.trackType.isLiveStream()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Dialog 2 is refreshed on every show: each section (title, artist, album, year, stream
     * status, description) shows with its text when non-empty and hides heading, line and text
     * otherwise; an empty title shows the no-title string. Dialog 3 starts the info lookup for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once the dialog has been laid out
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams query their stream info, local assets are read from the APK, and all
            // other items go through StreamInfoTask. Every path ends in showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A stream that failed last time goes straight to an empty result instead of
                    // another network query.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        final TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoUpdated(StreamMetadata info) {
                                showTrackInfo(item, info);
                            }
                        };
                        final ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        lookupTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    final TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfoUpdated(StreamMetadata info) {
                            showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        lookupTask = task;
                        try {
                            final String path;
                            final String uri = item.uri;
                            // Assets inside a playlist folder are opened as folder + "/" + uri;
                            // e.g. folder "audio" and uri "a.mp3" give "audio/a.mp3".
                            final String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + uri;
                            } else {
                                path = uri;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed; the catch then shows the dialog with empty info instead
                            // of leaving the progress dialog open.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            lookupTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        final StreamInfoTask task = new StreamInfoTask(callback);
                        lookupTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to look up, so the progress dialog is
                // removed on the next loop, outside this dialog callback.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and playback index are stored on every pause so restoreListPosition can
        // return to them.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; dialog 2 keeps
     * trackInfoView for onPrepareDialog to fill, and dialog 3 is removed after each lookup so its
     * cancel handler starts fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog clears the flag so instance state no
                                // longer reopens it.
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
                final ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel stops a running lookup and removes the dialog; with no lookup
                        // running nothing more is done.
                        if (lookupTask != null) {
                            lookupTask.cancel(true);
                            lookupTask = null;
                            pendingItem = null;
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

    /**
     * Saves the first fully visible row, 0 when none is fully visible, plus the playlist's player
     * state and current index, in this activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            final SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);
                    if (playlist != null) {
                        prefsEditor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, 0 when nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            final int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Request codes 1 to 3 come from ensureWritePermission; on a grant the pending item index is
     * set as ringtone, notification or alarm sound. Pending state is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * On returning to an expandable playlist the ads reset and the manager's last status decides:
     * EXPANDED re-expands, SAVED reloads with a one-day maximum age (86,400,000 ms), any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus status = Audio621993_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds to the player and the cache and registers the four receivers. Each step is guarded, so
     * a repeated onStart without onStop registers nothing twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The playback mode preference is re-read on each start in case it changed elsewhere.
        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio621993.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621993.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621993.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // bind to the cache service
        if (!cacheBound) {
            // cacheBound holds bindService's return, so a failed bind is retried on the next
            // start.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // The player area is first drawn in its idle state; onServiceConnected redraws it once the
        // player binds.
        updatePlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is still loading, cancels
     * the cache sync, unbinds both services and unregisters all four receivers, resetting the
     * flags so the next onStart redoes each step.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio621993_PlaylistManager.isLoading(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cached views are dropped so they are looked up again after the next start.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * A swatch of -1 means none was found and the controls keep their background; titleColor goes
     * to applyToolbarColors, where -1 falls back to theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            accentColor = swatchColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(accentColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Share shows as an icon action when enabled and is removed otherwise. The refresh item is
     * kept only when needRefresh, and progress requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            final SubMenu shuffleModeSubmenu = shuffleMode.getSubMenu();
            if (shuffleModeSubmenu != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem item = shuffleModeSubmenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            final SubMenu repeatModeSubmenu = repeatMode.getSubMenu();
            if (repeatModeSubmenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatModeSubmenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true; unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first because the expansion that follows rebuilds
                // the list.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            // Share text comes, in order, from the prepared player's now-playing text (skipping
            // the placeholder, plus the uri for remote items), then from this playlist's current
            // item, then from the station name.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying = nowPlaying + " ";
                            }
                            nowPlaying = nowPlaying + currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(currentItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            StationNames.getName(this, headerIconRes));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                processed = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;

            default:
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int i = item.getItemId();
        // An item id of -1 carries no row position, so the superclass handles it.
        if (i == -1) {
            return super.onContextItemSelected(item);
        } else {
            final int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 need write-settings access first; ensureWritePermission then
                // checks storage access and finishes the request.
                case 1:
                    if (ringtoneOptionEnabled) {
                        if (canWriteSettings()) {
                            ensureWritePermission(1, i);
                        } else {
                            requestWriteSettingsPermission(1, i);
                        }
                    }
                    break;

                case 2:
                    if (notificationOptionEnabled) {
                        if (canWriteSettings()) {
                            ensureWritePermission(2, i);
                        } else {
                            requestWriteSettingsPermission(2, i);
                        }
                    }
                    break;

                case 3:
                    if (alarmOptionEnabled) {
                        if (canWriteSettings()) {
                            ensureWritePermission(3, i);
                        } else {
                            requestWriteSettingsPermission(3, i);
                        }
                    }
                    break;

                // Shares the chosen row's text, falling back to the station name when the item
                // yields none; a missing playlist or item shows an error toast instead.
                case 4:
                    if (shareOptionEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(i);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, StationNames.getName(this, headerIconRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                // Starts the info lookup: onPrepareDialog for dialog 3 reads pendingItem.
                case 6: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Downloads a cacheable, non-live track and plays it afterwards. A PLAY intent for
                // AudioService, with index, playlist id, manager prefix and optional title, is
                // wrapped in a PendingIntent and handed to the cache service's download, or to a
                // DOWNLOAD intent when the cache is not bound. A second pending intent lets the
                // playlist be loaded from its file.
                case 11: {
                    if (playlist == null) {
                        break;
                    }
                    final AudioItem sourceItem = playlist.getItem(i);
                    if (sourceItem == null) {
                        break;
                    }

                    if (!sourceItem.isCacheable()) {
                        break;
                    }

                    // Skip streams
                    if (sourceItem.trackType.isLiveStream()) {
                        break;
                    }

                    // Separate request codes keep the two PendingIntents apart; intents differing
                    // only in extras would otherwise resolve to one PendingIntent.
                    int requestCode = RequestCodes.next();
                    final Playlist currentPlaylist = playlist;
                    final String sourceTitle = sourceItem.title;

                    Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null,
                            this, AudioService.class);
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", i);
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                    if (currentPlaylist != null) {
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", currentPlaylist.id);
                    }

                    intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio621993_PlaylistManager.getPrefix());
                    if (sourceTitle != null && !sourceTitle.isEmpty()) {
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", sourceTitle);
                    }

                    final Intent loadIntent =
                            Audio621993_PlaylistManager.createLoadIntent(this, "Audio621993_playlist.json");
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    final PendingIntent pendingIntent = PendingIntent.getService(this,
                            requestCode,
                            intent, 0);
                    if (pendingIntent != null) {
                        if (cacheService != null) {
                            cacheService.download(sourceItem.uri, false, true, pendingIntent);
                        } else {
                            final Intent cacheServiceIntent =
                                    new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", sourceItem.uri);
                            cacheServiceIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                            cacheServiceIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheServiceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                // Queues a cacheable, non-live track for download without autoplay, through the
                // bound cache service or a DOWNLOAD intent.
                case 12: {
                    if (playlist == null) {
                        break;
                    }
                    final AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null || !audioItem.isCacheable() || audioItem.trackType.isLiveStream()) {
                        break;
                    }

                    if (cacheService == null) {
                        final Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        cacheService.queueDownload(audioItem.uri);
                    }
                    break;
                }

                // Cancelling needs a bound cache service; without one the selection does nothing.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Both groups play the selected row.
                case 14:
                case 15:
                    playTrack(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pauses only when the service is on this playlist and the selected row is its
                // current track.
                case 16: {
                    if (audioService == null) {
                        break;
                    }
                    if (playlist == null) {
                        break;
                    }

                    boolean isPlayingThisPosition =
                            playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(i);
                    if (!isPlayingThisPosition) {
                        break;
                    }

                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                }

                // Stops under the same condition as pause: the selected row must be the current
                // track of the service's playlist.
                case 17: {
                    if (audioService == null) {
                        break;
                    }
                    if (playlist == null) {
                        break;
                    }

                    boolean isPlayingThisPosition =
                            playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(i);
                    if (!isPlayingThisPosition) {
                        break;
                    }
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                }

                // Rewinds the row: seeks the player to 0 if it is the current track and resets the
                // stored playback position in the cache; the list redraws when either happened.
                case 18: {
                    if (audioService == null) {
                        break;
                    }
                    if (playlist == null) {
                        break;
                    }

                    boolean changed = false;
                    boolean isPlayingThisPosition =
                            playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(i);
                    if (isPlayingThisPosition) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(i), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUri(i), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Deletes the row's cached file through the bound cache service, or with a DELETE
                // intent when it is not bound.
                case 19: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                final Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group reports the selection as consumed.
            return true;
        }
    }
}
