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

public class Audio622060 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". A URL item
     * also gets its URI appended after a space. Without a title the URI alone is used. A null item,
     * or one without title and URI, gives "".
     */
    private String describeItem(AudioItem item) {
        // Starts empty so that a null item, or one with neither title nor URI, reaches the final
        // check unchanged and returns "" rather than a wrapped empty string.
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // A part counts only when it is non-null and non-empty, so an empty string from
                // the playlist is treated the same as a missing one.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year
                // exists, so a bare title never ends in "()".
                if (hasAlbum || hasArtist || hasYear) {
                    description = item.title + " (";
                    // The parts are always joined in the order album, artist, year; the three
                    // branches exist so no leading comma appears, e.g. no album, artist "B", year
                    // "1999" gives "Song (B, 1999)".
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist)
                            description += ", " + artist;
                        if (hasYear)
                            description += ", " + year;
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear)
                            description += ", " + year;
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = item.title;
                }
                // Local items return here already wrapped in the listening_to string, so their URI
                // is never appended; only remote items continue to the URI step below.
                if (!item.isRemote()) return getString(R.string.listening_to, description);
                // In this path the description already holds at least the title, so the separating
                // space is added before the URI is appended.
                if (description.length() > 0) description += " ";
                description += item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        // Callers test the returned length for 0 to choose a fallback text, so an empty result
        // must stay "" and not be wrapped in the resource string.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }
    /**
     * Request code for the system write-settings screen. It differs from the context-menu group
     * ids 1 to 3, which double as permission request codes, so onActivityResult and
     * onRequestPermissionsResult never read one another's requests.
     */
    private static final int AUDIO_REQUEST_CODE = 50;
    /**
     * Before API 23 there is no runtime grant for writing system settings, so true is returned;
     * from API 23 Settings.System.canWrite reports whether the user has granted it for this app.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }
    /**
     * First step of the sound flow when write-settings is missing. The sound type and track are
     * stored in fields because the settings screen is a separate activity and its answer arrives
     * later in onActivityResult; every way of leaving the dialog other than OK resets both to -1.
     */
    private void requestWriteSettings(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel drops the pending choice so a later onActivityResult with
                                // AUDIO_REQUEST_CODE has nothing to continue.
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the per-app write-settings screen for this package; the
                                // user may come back without granting, so onActivityResult checks
                                // canWriteSettings again instead of trusting the result code.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                                startActivityForResult(intent, AUDIO_REQUEST_CODE);
                                break;
                            // No neutral button is added by showPermissionDialog, so this and the
                            // default case are treated like Cancel.
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    /**
     * Second step of the sound flow: needs external-storage write permission. When granted,
     * setAsSound runs at once and the pending fields are cleared; otherwise a permission request
     * is made with the sound type as request code and the fields stay set until
     * onRequestPermissionsResult reads pendingTrackIndex and clears them.
     */
    private void setAsSoundWithPermission(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        boolean needPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        if (needPermission) {
            // True after the user has refused once without choosing not to be asked again; then a
            // dialog explains the need before the system prompt is shown.
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldExplain) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingSoundType, which still holds
                                        // the soundType stored above because only the cancel paths
                                        // clear it; onRequestPermissionsResult maps it back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio622060.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation is needed, so the system prompt is shown directly; if the user
                // has blocked it, the callback simply reports a denial.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // Maps the context-menu group id to a RingtoneManager type, e.g.
            // CONTEXT_MENU_SET_ALARM_SOUND (3) gives TYPE_ALARM; any other value sets nothing but
            // the pending fields are still cleared below.
            switch (soundType) {
                default:
                break;
                case CONTEXT_MENU_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * The request code is the context-menu group id passed to requestPermissions. Only one
     * permission is asked, so only grantResults[0] is read; an empty array, as for an interrupted
     * request, counts as denial. The pending fields are cleared whatever the outcome, so a stored
     * track index is used at most once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Request codes other than the three sound types belong to the base activity's own
            // requests.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Only AUDIO_REQUEST_CODE is handled here. If write-settings is now granted and a choice is
     * still pending, the flow moves on to the storage-permission step; otherwise the choice is
     * dropped. The base class receives every result regardless.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AUDIO_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Both fields must be set; -1 in either means the choice was cleared by a cancel
                // path in the meantime.
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * One listener serves both OK and Cancel; it tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE, so every caller's listener must switch on it.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener positiveButtonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveButtonListener)
                .setNegativeButton(android.R.string.cancel, positiveButtonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Texts shown by the track-info dialog. They are filled before TRACK_INFO_DIALOG_ID is shown,
     * read by onPrepareDialog, and saved and restored through the instance-state bundle so the
     * dialog survives rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; set by the context menu before the progress dialog is
     * shown, read by onPrepareDialog to start the fetch, and cleared when the fetch finishes,
     * fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose metadata came back empty; isNewHtml compares against it so
     * the same stream is not queried again. It is written inside the task callback and saved in
     * the instance state.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu; null until onCreateOptionsMenu runs, and kept null when
     * the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu applies
     * it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Play and pause are always shown opposite each other. The argument only enables the check;
     * callers pass service.isPlaying(), so pause shows only while the service plays this
     * activity's playlist. Views are looked up lazily because the control layout may be missing.
     */
    private void updatePlayPauseButtons(boolean checkActivePlaylist) {
        boolean playing = checkActivePlaylist && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * The view is found on first use and cached; if the layout has no such view the text is
     * silently not shown.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    /**
     * statusText keeps the title even when the view is missing; refreshPlaybackUi and the
     * broadcast receiver compare it with the no_track string to decide whether to overwrite it.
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
     * Playlist shown in the list. It is replaced wholesale by manager broadcasts, or by the
     * service's own instance when both share an id, so code must not keep an old reference to it.
     */
    private Playlist playlist;
    private PlaylistLoadTask playlistLoadTask;
    /**
     * Set from the result of bindService in onStart, so it is true even before onServiceConnected
     * runs; onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    /**
     * On connection the cache service is pointed at its data file, the activity's own cache file
     * is merged in, the adapter is given the service so rows can show cache state, and a sync task
     * reconciles the records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected before the per-activity file is merged, so the
            // merge lands in the selected file.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio622060_cache.dat");
            // the rows show the tracks' cache state
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
            }
            startCacheSync();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheBound is left true here, so onStop still calls unbindService for this
            // connection.
            cacheService = null;
            playlistLoadTask = null;
        }
    };
    private AudioCacheService cacheService;
    /**
     * An argument of -1 means the accent is taken from the toolbar theme; if that theme attribute
     * is missing, the previous accentColor stays. inactiveColor starts equal to the accent and is
     * replaced by a themed inactive variant when the theme exists. The accent colours play, pause,
     * prev, next and the three texts; the inactive colour tints the shuffle and repeat indicators.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, toolbarTheme));
                this.accentColor = accentColor;
            }
        } else this.accentColor = accentColor;
        this.inactiveColor = this.accentColor;
        int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, toolbarTheme), this.accentColor);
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
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private boolean playlistExpandable;
    /**
     * Colours used by the icon updaters; onCreate replaces them through applyToolbarColors(-1) and
     * onToolbarSwatchReady may replace them again.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Autoplay request: autoPlayPending is set on a fresh launch not opened from a notification,
     * and autoPlayTrack comes from the launch intent. Whichever of refreshList and the player
     * connection first has both a playlist and a service consumes them once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private boolean configRetainedFlag;
    /**
     * Created on the main thread with the activity, so task callbacks post their dialog updates
     * through it to the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * bindPending is set when bindService is called and serviceBound when the connection arrives;
     * onStop unbinds if either is set, so a bind still in progress is undone too.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Switches for the context-menu entries and the share action; they are fixed at true in this
     * class and checked both when the menu is built and when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    private boolean blinkVisible = false;
    /**
     * Sound files can be set only when external storage is mounted read-write; any other state,
     * including read-only, returns false.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) return true;
        return false;
    }
    /**
     * Station id given to StationNames for the fallback share text used when no track description
     * is available.
     */
    int stationId = -1;
    private AudioService service;
    /**
     * Playback mode read from PodcastPreferences in each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_" + "event";
    }
    /**
     * A single Toast is reused so a new shuffle or repeat message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Expands the refresh action view to show progress; when the menu is not built yet the request
     * is stored and replayed by onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    private int toolbarColor;
    private int displayRotation = -1;
    /**
     * Selects the track in the local playlist, then asks the service to play it by index with
     * player type 0 and auto-resume off. Starting the service before binding keeps it running
     * after the activity unbinds. Nothing is played when the adapter has no item at that index or
     * the service is not connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;
        if (item == null) return;
        if (service != null) {
            service.setPlaylist(playlist);
            // The player type is reset for every new track the user picks.
            service.playerType = 0;
            service.setAutoResume(false);
            Intent intent = new Intent(service.getPlayAction(),
                    null, this, service.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // If not bound yet, the UI refresh waits for onServiceConnected; otherwise the
            // controls are refreshed now.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * a ringtone only on a device with telephony. Each failure shows a toast and stops. On success
     * the item, its folder and the type go to SetRingtoneService, which reports back by broadcast.
     */
    private void setAsSound(int index, int soundType) {
        if (!isStorageMounted()) {
            String alert = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, alert, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) item = playlist.getItem(index);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.trackType.isLiveStream()) {
            String where = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
            Toast.makeText(this, where, Toast.LENGTH_LONG).show();
            return;
        }
        boolean isUnsupported = !hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE;
        if (isUnsupported) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }
    /**
     * Only the three RingtoneManager types have a name; any other value throws, and setAsSound
     * receives only those three from its callers.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }
    /**
     * Null or empty messages are ignored, so callers may pass null to set a mode silently.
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
     * Asks the manager service to load the saved playlist file if it is not older than
     * maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter
     * starts expandPlaylist. Callers pass 86400000 ms, which is 24 hours, or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev731714.app796868.Audio622060.PlaylistManager.action.LOAD",
                null, this, Audio622060_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", Audio622060_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * Builds a seed playlist with the current shuffle and repeat modes and hands it to the
     * manager, which expands it from the resource arrays and saves the result. The spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev731714.app796868.Audio622060.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio622060_PlaylistManager.class);
        Playlist.PlaylistExpander initialPlaylist = new Playlist.PlaylistExpander(this);
        initialPlaylist.templateName = "Audio622060/playlist_80";
        initialPlaylist.source = Playlist.Source.AUTOMATIC;
        initialPlaylist.shuffleMode = getShuffleMode();
        initialPlaylist.repeatMode = getRepeatMode();
        initialPlaylist.activityClassName = getClass().getName();
        // The seed goes through a static setter, not the intent, so it must be set before
        // startService or the manager would see the previous playlist.
        Audio622060_PlaylistManager.setCurrentPlaylist(initialPlaylist.build());
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622060_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622060_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622060_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622060_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", Audio622060_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev731714.app796868.Audio622060.PlaylistManager.action.SAVE",
                null, this, Audio622060_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", Audio622060_PLAYLIST_FILENAME);
        // The playlist to save is handed over through the same static setter, again before the
        // service is started.
        Audio622060_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    private void restoreListPosition() {
        // getPreferences gives an activity-private file, separate from getPrefs; a missing value
        // restores the top row, index 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    /**
     * Shared file for shuffle and repeat modes, read and written by name so the choice persists
     * across launches.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Returns the stored mode or SEQUENTIAL when none is stored; null results only when no
     * preferences object is available. valueOf throws if the stored text is not a constant name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;
        if (prefs != null)
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return result;
    }
    /**
     * The mode is applied to the activity's playlist, shuffling it when turned on. The service's
     * playlist gets the mode too, but is shuffled only when it is a different object, so a shared
     * instance is not shuffled twice. The mode is committed synchronously and an optional toast is
     * shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList = null;
        if (service != null) serviceList = service.getPlaylist();
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean same = false;
                if (playlist != null)
                    same = serviceList.isSameInstance(playlist);
                if (!same)
                    serviceList.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    /**
     * Returns the stored repeat mode or OFF; null only when no preferences object is available,
     * which is what getRepeatMode's fallbacks cover.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;
        if (prefs != null)
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return result;
    }
    /**
     * The service gets the mode through its setter and the local playlist through its field; the
     * icon and the stored preference follow, and a toast appears only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (service != null)
            service.setRepeatMode(mode);
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    /**
     * Saves the first fully visible row; NO_POSITION, as for an empty or unlaid list, is stored as
     * 0. The player state and current track are stored too when a playlist exists. Nothing is
     * saved before the layout manager exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * The stored value wins; the playlist, then the service, then OFF are used only when loading
     * returned null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) result = playlist.repeatMode;
            else if (service != null) result = service.getRepeatMode();
            else result = Playlist.RepeatMode.OFF;
        }
        return result;
    }
    /**
     * Same precedence as getRepeatMode: stored value first, then playlist, service, and finally
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) result = playlist.shuffleMode;
            else if (service != null) result = service.getShuffleMode();
            else result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }
    /**
     * Shuffle on keeps the current drawable and tints it with the accent; off and any other mode
     * reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            switch (mode) {
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * One-track repeat switches to the repeat-one drawable; all-tracks uses the plain repeat
     * drawable with the accent tint; off and any other mode use the plain drawable with the
     * inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (mode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, then
     * passes the cache service, restarts the cache sync and restores the scroll position. If the
     * service is connected, a pending autoplay plays autoPlayTrack or track 0, but only when the
     * service is stopped, or paused on a different playlist, so a running session is not
     * interrupted. The flags are cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622060));
        } else {
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(this.playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        // Restarted because the playlist the sync task reads may have just changed.
        startCacheSync();
        restoreListPosition();
        if (playlist != null) {
            if (service != null) {
                if (autoPlayTrack >= 0) {
                    boolean differentPlaylist = !playlist.hasSameId(service.getPlaylist());
                    boolean stopped = service.isStopped();
                    if (stopped || (service.isPaused() && differentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared even when nothing was played, so autoplay is tried at most once per
                    // launch.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean differentPlaylist = !playlist.hasSameId(service.getPlaylist());
                    boolean stopped = service.isStopped();
                    if (stopped || (service.isPaused() && differentPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }
    // Hands the given playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both the service and a playlist exist.
        if (service != null && newPlaylist != null) {
            Playlist serviceList = service.getPlaylist();
            if (serviceList != null) {
                Playlist.verify();
                // When the service's list differs, it must share the new playlist's id, otherwise
                // the service is playing another playlist and is left alone by returning here.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is searched in the new list, first as an item and
                    // then by URI. E.g. the service at index 3 while the new list has that track
                    // at 5 gives index 5; no match gives -1, and the index is then not applied.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), service.getCurrentItem())) {
                        AudioItem current = service.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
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
                // The new list takes the service's playback state so its rows show the right state
                // once the service holds it.
                newPlaylist.playerState = service.getPlaybackState();
            }
            service.setPlaylist(newPlaylist);
            service.playerType = 0;
        }
    }
    /**
     * On connection the controls are refreshed and blinking starts if this playlist is paused. If
     * the service holds a list with the same id, its instance replaces the local one so both share
     * one object; if it holds an empty or null list, the local one is handed over. Pending
     * autoplay then runs under the same busy check as refreshList.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            service = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (service != null && isPlayingThisPlaylist()
                && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) blinkHandler.start();
            }
            if (playlist != null && service != null) {
                Playlist serviceList = service.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.hasSameId(serviceList)) {
                        // Sharing the service's object lets index changes made by the service show
                        // in the list, and makes setShuffleMode shuffle only once.
                        playlist = serviceList;
                        service.playerType = 0;
                        service.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    service.setPlaylist(playlist);
                    service.playerType = 0;
                    service.setAutoResume(false);
                }
                // Autoplay here checks whether the service is already busy, as refreshList does
                // when the playlist arrives after the binding.
                boolean canAutoPlay = service.isStopped()
                        || (service.isPaused() && !playlist.hasSameId(service.getPlaylist()));
                // An explicit track from the launch intent takes precedence over the default of
                // playing the first track.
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
            // Icons reflect the stored modes, which may differ from what the service held before.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared here; bindPending is not touched, and onStop still
            // unbinds when either flag is set.
            serviceBound = false;
        }
    };
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Updates the seek bar and current time once, then reschedules itself every 1000 ms only while
     * the service is playing, so it stops by itself on pause or stop. A position of -1 means
     * unknown and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            AudioService s = service;
            if (s == null) {
                return;
            }
            SeekBar seekBar = Audio622060.this.seekBar;
            if (seekBar == null) {
                return;
            }
            int position = s.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (s.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    private SyncCacheTask cacheTask;
    /**
     * Toggles the current-time view's visibility on each tick of BlinkTimer; it is started while
     * this playlist is paused so the time blinks, and stopBlinking makes the view visible again.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private static ParentChecker activityHelper = new ParentChecker();
    /**
     * Stops the timer and forces the time view visible, since the last tick may have left it
     * invisible.
     */
    private void stopBlinking() {
        if (blinkHandler == null || currentTimeView == null) return;
        blinkHandler.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }
    /**
     * The seek bar is looked up again each time because onStop clears the field. Controls are live
     * only when the service plays this playlist: if the track is prepared, the bar's maximum
     * becomes the duration, the title is set only when none is shown yet, the position and total
     * time are shown, and the updater is scheduled while playing. Otherwise every control is reset
     * to the no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (service != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (service.isPrepared()) {
                    seekBar.setMax(service.getDuration());
                    // The service's now-playing text is applied only when no title view is cached
                    // or the status is empty or no_track, so a newer title from a broadcast is not
                    // overwritten.
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }
                    int position = service.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = service.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed anew on each refresh; it replaces the previous one
                // rather than adding to it.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser excludes changes made by setProgress in the updater and
                        // receivers, so those do not seek the player back to the shown position.
                        if (fromUser && service != null) {
                            if (isPlayingThisPlaylist()) service.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(service.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so none keeps showing a playing or paused marker.
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Compares playlist ids, not instances, so a reloaded copy of the same playlist still counts
     * as the one being played.
     */
    private boolean isPlayingThisPlaylist() {
        return service != null && playlist != null && playlist.hasSameId(service.getPlaylist());
    }
    /**
     * Checks for the file inside the cache service's directory; false when the service is not
     * connected or the name is null or empty.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }
    /**
     * A negative index, such as RecyclerView.NO_POSITION for a row being removed, is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }
    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected reads back. The ringtone entry also requires telephony, matching the
     * check in setAsSound.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622060_activity_title);
    }
    /**
     * The scroll position is saved on every pause so restoreListPosition can return to it after
     * the list is rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configRetainedFlag = false;
    }
    /**
     * Marks that the activity is being recreated for a configuration change; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetainedFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Called from the stream-metadata callback; the UI work is posted to the main-thread handler.
     * The title gets the stream's song title after a blank line, and listener and bitrate figures
     * become one block of lines. Artist, album and year are blanked because stream metadata has
     * none of them.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    trackInfoTitle = item.title;
                    String lineSeparator = System.getProperty("line.separator");
                    String shoutcast = "";
                    // StreamMetadata.empty() is compared by identity and marks a fetch that
                    // returned nothing, so no status block is built.
                    if (info != null && info != StreamMetadata.empty()) {
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle += lineSeparator + lineSeparator + info.getSongTitle();
                        // A non-zero status is shown as online, zero as offline.
                        int statusStringId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcast =
                            getString(statusStringId) + lineSeparator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    private View trackInfoView;
    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog refreshes their content
     * on each showDialog. removeDialog discards the progress dialog so a later request builds a
     * fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag on OK and on cancel keeps a recreated activity
                                // from showing the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and drops the pending
                // item, so the task's result is not shown later as a new dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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
     * For the info dialog, each section is filled and hidden when its text is empty. For the
     * progress dialog, this is where the fetch starts: a live stream is queried for stream
     * metadata unless its URI failed before, an asset has its embedded tags read from the assets
     * folder, and any other item is read from its URI. Without a pending item an error text is
     * shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String text = trackInfoTitle;
                    if (text == null || text.length() <= 0) {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(text);
                }
                View child = trackInfoView.findViewById(R.id.artist_heading);
                View lineChild = trackInfoView.findViewById(R.id.artist_line);
                TextView textChild = (TextView) trackInfoView.findViewById(R.id.artist_text);
                showInfoSection(child, lineChild, textChild, trackInfoArtist);
                child = trackInfoView.findViewById(R.id.album_heading);
                lineChild = trackInfoView.findViewById(R.id.album_line);
                textChild = (TextView) trackInfoView.findViewById(R.id.album_text);
                showInfoSection(child, lineChild, textChild, trackInfoAlbum);
                child = trackInfoView.findViewById(R.id.year_heading);
                lineChild = trackInfoView.findViewById(R.id.year_line);
                textChild = (TextView) trackInfoView.findViewById(R.id.year_text);
                showInfoSection(child, lineChild, textChild, trackInfoYear);
                child = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineChild = trackInfoView.findViewById(R.id.shoutcast_line);
                textChild = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                showInfoSection(child, lineChild, textChild, trackInfoShoutcast);
                child = trackInfoView.findViewById(R.id.description_heading);
                lineChild = trackInfoView.findViewById(R.id.description_line);
                textChild = (TextView) trackInfoView.findViewById(R.id.description_text);
                showInfoSection(child, lineChild, textChild, trackInfoDescription);
                // The saved scroll offset is restored only when a description exists, since that
                // is the section that can grow long; post waits until the view has been laid out.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0 && textChild != null) {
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
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A stream whose previous fetch returned nothing is not queried again; empty
                    // metadata is shown directly.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoListener streamCallback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoUpdated(StreamMetadata info) {
                                if (info == null || info == StreamMetadata.empty()) {
                                    // Remembers the failed URI so reopening the dialog for the
                                    // same stream skips the network query.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        ShoutcastInfoTask newTask = new ShoutcastInfoTask(streamCallback);
                        infoTask = newTask;
                        newTask.execute(new String[]{item.uri});
                        // Return so the non-stream metadata task below is not started as well.
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoListener metadataCallback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfoUpdated(final StreamMetadata info) {
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                    // The embedded title is preferred; the playlist title is used
                                    // when the tags have none.
                                    trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                                    trackInfoAlbum = info.album;
                                    trackInfoArtist = info.artist;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask newTask = new AssetInfoTask(metadataCallback);
                    infoTask = newTask;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder, e.g. folder "music" and
                        // uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves the URI as
                        // it is.
                        if (folder != null && !"".equals(folder)) path = folder + "/" + path;
                        newTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // If the asset cannot be opened, the info dialog is shown anyway with an
                        // error text naming the track in the description section.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                    trackInfoTitle = null;
                                    trackInfoAlbum = null;
                                    trackInfoArtist = null;
                                    trackInfoYear = null;
                                    trackInfoShoutcast = null;
                                    trackInfoDescription = getString(R.string.unable_to_get_track_info, item.title);
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                    }
                    return;
                }
                StreamInfoTask newTask = new StreamInfoTask(metadataCallback);
                infoTask = newTask;
                newTask.execute(new String[]{item.uri});
                return;
            }
            // Reached when there is no pending item, for example after recreation with nothing
            // stored; an error with the name "unknown" is shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        trackInfoTitle = null;
                        trackInfoAlbum = null;
                        trackInfoArtist = null;
                        trackInfoYear = null;
                        trackInfoShoutcast = null;
                        trackInfoDescription = getString(R.string.unable_to_get_track_info, "unknown");
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG_ID);
                    }
                });
            }
        }
    }
    // Shows a heading, its divider line and its text only when the text is not empty.
    private static void showInfoSection(View heading, View line, TextView textView, String text) {
        // A null and an empty text are treated alike: all three views are hidden.
        if (text != null && text.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }
    /**
     * True only for a non-null URI different from the last one that returned no metadata.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }
    @Override
    protected boolean isDetailActivity() {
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
    protected boolean isParentReachable() {
        // The check is delegated to the shared static ParentChecker with the given name.
        boolean result = activityHelper.check(this, "material");
        return result;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Play sends the service a play action for the current index, or 0 without a playlist, with
     * player type 0; pause and stop send their actions. Prev and next go through the service only
     * when it plays this playlist, otherwise they move the local selection and redraw. Shuffle
     * toggles between two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.playerType = 0;
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                // The playlist is handed to the service first so the index refers to this
                // activity's list.
                intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (service != null) {
                startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
            }
        } else if (id == R.id.stop) {
            if (service != null) {
                startService(new Intent(service.getStopAction(), null, this, service.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(service.getNextAction(), null, this, service.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceTrigger.MANUAL);
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the next click turns shuffle off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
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
     * The item id is the track index set in onCreateContextMenu, and -1 goes to the base class.
     * Groups 1 to 4 and 6 are the entries built there; groups 11 to 19 are cache and playback
     * actions handled here as well. Unknown groups fall through to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Only the progress dialog is shown here; onPrepareDialog reads pendingItem and starts the
        // fetch.
        if (groupId == CONTEXT_MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    pendingItem = item;
                    showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                }
            }
            return true;
        }
        switch (groupId) {
            case CONTEXT_MENU_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // Write-settings is checked first; when it is missing, the settings screen is
                    // requested, and on return the flow continues to the storage-permission step.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(CONTEXT_MENU_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_SET_RINGTONE, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(CONTEXT_MENU_SET_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_SET_ALARM_SOUND, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String description = describeItem(item);
                            // When describeItem gives nothing, the share text falls back to the
                            // station name.
                            String shareText = description.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, stationId)) : description;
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
            // Builds a PendingIntent that tells AudioService to play this track with the playlist
            // id, the manager's action prefix and the title, and nests a second PendingIntent that
            // reloads the playlist file. The cache service downloads the track and fires the play
            // intent when done; when the cache service is not bound, a DOWNLOAD intent carries the
            // same PendingIntent.
            case 11:
                // download the track and play it once cached
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                        // Fresh request codes from RequestCodes.next() keep these PendingIntents
                        // distinct from earlier ones with matching intents, which the system would
                        // otherwise reuse.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio622060_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio622060_PlaylistManager.buildLoadIntent(this, Audio622060_PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // A null PendingIntent means the play request could not be prepared, which
                        // is reported as a failure to start the audio service.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", autoplayIntent);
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
            // Downloads without playing: queued in the bound cache service, or sent as a DOWNLOAD
            // intent with autoplay off when it is not bound. Live streams and items that cannot be
            // cached are skipped.
            case 12:
                // download the track without playing it
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.queueDownload(item.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing is done.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both groups simply play the chosen track.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pauses only when the chosen row is the current track of the playlist the service is
            // playing, so a row of another list cannot pause unrelated playback.
            case 16:
                if (service != null && playlist != null
                        && playlist.hasSameId(service.getPlaylist()) && playlist.isCurrent(itemId)) {
                    service.playerType = 0;
                    service.setAutoResume(false);
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
                break;
            // Stops under the same condition as pause.
            case 17:
                if (service != null && playlist != null
                        && playlist.hasSameId(service.getPlaylist()) && playlist.isCurrent(itemId)) {
                    service.playerType = 0;
                    service.setAutoResume(false);
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                break;
            case 18:
                // rewind the track to its start
                if (service != null && playlist != null) {
                    // The current track is rewound in the player and its stored position reset;
                    // any other track only has its stored position set to 0 in the cache, so the
                    // next play starts from the beginning. Rows are redrawn only when something
                    // changed.
                    boolean changed = false;
                    if (playlist.hasSameId(service.getPlaylist()) && playlist.isCurrent(itemId)) {
                        service.playerType = 0;
                        service.setAutoResume(false);
                        service.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete the cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        // Deletes through the bound cache service, or through a DELETE intent when
                        // it is not bound.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            // Groups not listed here belong to the base activity.
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }
    /**
     * Sets up the controls and list, restores the dialog and status state from the bundle, and
     * decides where the playlist comes from. If the manager is already loading or expanding, its
     * broadcast will deliver it; an expandable playlist is loaded from its saved file; otherwise
     * it is built from resource arrays and shown at once. Toolbar colours are applied last.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Needed before onStart registers the broadcast receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio622060_activity_title);
        // The music controls live in a ViewStub that is inflated here; the stub is hidden when
        // inflation yields no view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        // The list must exist before refreshList or the player connection use it, so it is set up
        // before any playlist work.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        // Keys read here must match those written in onSaveInstanceState.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A saved pending item means a details fetch was under way, which is treated as a
            // pending dialog.
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The autoplay extra is read only on a fresh start, so recreation after rotation does
            // not restart playback.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A launch from a notification returns to playback already under way, so no autoplay is
        // requested.
        autoPlayPending = bundle == null && !fromNotification;
        // When the manager is busy, only the expandable flag is recomputed on a fresh start, and
        // the spinner is shown if it is expanding.
        if (!Audio622060_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio622060_track_types,
                    R.array.Audio622060_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh launch passes 86400000 ms, so a saved file up to 24 hours old
                // is used; with the details dialog showing or pending, 0 is passed.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander initialPlaylist = new Playlist.PlaylistExpander(this);
                initialPlaylist.templateName = "Audio622060/playlist_80";
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes and shown at once.
                Playlist.PlaylistExpander builder = initialPlaylist.fromResources(this, R.array.Audio622060_track_files,
                        R.array.Audio622060_track_titles,
                        R.array.Audio622060_track_descriptions,
                        R.array.Audio622060_track_types);
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio622060_track_types,
                        R.array.Audio622060_track_files);
            }
            if (Audio622060_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys control the music stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current rotation is stored in displayRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColors to take the accent from the toolbar theme; a swatch may
        // replace it later.
        applyToolbarColors(-1);
    }
    /**
     * Share is forced into the toolbar with its icon when shareAsAction is set, and otherwise
     * removed. The refresh item is kept only for expandable playlists, and a spinner request
     * stored before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class finishes the menu through its own overload with the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    /**
     * Cancels the details fetch and stops blinking so no callback or timer tick runs after the
     * activity is gone.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        service = null;
        super.onDestroy();
    }
    /**
     * Entries that return false fall back to the base class, so the result is handled OR the base
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first because expansion replaces the list.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries act only with a playlist; without one they fall back to the base
            // class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // With a prepared service, the text is its now-playing text (unless it is no_track)
            // plus the URI for a remote current item; otherwise the current playlist item is
            // described. An empty result becomes the station-name text, e.g. now playing "X" on a
            // remote item gives listening_to("X") followed by a space and the URI.
            case R.id.share: {
                String text = "";
                if (service != null && service.isPrepared()) {
                    String nowPlaying = service.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = service.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, stationId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }
    /**
     * Checks the submenu entries that match the current modes; any repeat mode other than
     * ONE_TRACK and ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Only for expandable playlists: an EXPANDED status triggers a new expansion and a SAVED
     * status reloads the file with the 24-hour limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio622060_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
    /**
     * Keys mirror those read in onCreate. The dialog's scroll offset is taken from the live view
     * only while it is showing; otherwise that key is not written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }
    /**
     * Binds the player service unless a bind is active or pending, registers each receiver only if
     * its field is null, and binds the cache service. onStop reverses each step, keeping them
     * paired across start and stop. The final refresh shows the no-track state until the player
     * connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622060.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622060.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622060.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // bind to the cache service
        if (!cacheBound) {
            // Holds bindService's result; when binding fails it stays false, so the next onStart
            // tries again.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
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
        refreshPlaybackUi();
    }
    /**
     * The playlist is saved only if it is expandable and the manager is not already saving or
     * expanding. The services are unbound and the receivers removed to match onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        boolean startSync = playlistExpandable && !Audio622060_PlaylistManager.isSavingOrExpanding(this);
        if (startSync) savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }
    /**
     * A vibrant swatch of -1 means none, which leaves the controls bar unchanged; the light swatch
     * becomes the accent, and -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int vibrant, final int light) {
        int swatch = vibrant;
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(light);
    }
    /**
     * Every broadcast is ignored while the service is not playing this playlist. State changes
     * drive the buttons, seek bar, title and blinking, then redraw the rows; position, now-playing
     * text and error broadcasts update single views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE"));
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the time,
                    // since the new track starts at zero.
                    case Preparing:
                        if (service != null) setTrackTitle(service.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the time and clears a shown title, leaving no_track as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs the full refresh, which reads the duration and restarts the
                    // progress updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts the blink on the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a real text is blanked while the service is
                // stopped and a title other than no_track is shown, matching the Stopped case.
                if (text != null && text.length() != 0) {
                    if (service != null && service.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message leaves the title as it
                // is.
                String message = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    /**
     * Context-menu group ids; 1 to 3 are also the permission request codes used in the sound flow.
     */
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Ids for showDialog, separate from the menu group ids even where the numbers match.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * File used by load, expand and save, and by the reload intent built for download-and-play.
     */
    private static final String Audio622060_PLAYLIST_FILENAME = "Audio622060_playlist.json";
    /**
     * Reacts to the four cache broadcasts registered in onStart.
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
     * Starts a new SyncCacheTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // The task reads the activity's fields, so the reference is set before execute starts it.
        cacheTask = new SyncCacheTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }
    /**
     * LOADED and EXPANDED both take the manager's current playlist, reapply the stored modes,
     * reconcile it with the service and redraw. LOADED also saves the list, refreshes the controls
     * and resumes blinking when paused; EXPANDED stops the spinner. NOT_LOADED falls back to
     * expansion, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean syncService = true;
                // && binds tighter than ||, so the service is not synced when it is missing or
                // holds a list with a different id than the old playlist; the check runs before
                // playlist is replaced.
                if (service == null
                        || service.getPlaylist() != null && !service.getPlaylist().hasSameId(playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist received = Audio622060_PlaylistManager.getCurrentPlaylist();
                if (received != null) {
                    playlist = received;
                    // The received playlist's own modes are replaced by the stored ones so the
                    // user's choice carries over.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The adopted playlist, with the stored modes, is written back through the
                    // manager.
                    savePlaylist();
                    if (syncService) {
                        service.setPlaylist(playlist);
                        service.playerType = 0;
                    }
                    refreshPlaybackUi();
                    if (service != null && isPlayingThisPlaylist()
                            && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) blinkHandler.start();
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio622060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = true;
                if (service == null
                        || service.getPlaylist() != null && !service.getPlaylist().hasSameId(playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist received = Audio622060_PlaylistManager.getCurrentPlaylist();
                if (received != null) {
                    playlist = received;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (syncService) {
                        service.setPlaylist(playlist);
                        service.playerType = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev731714.app796868.Audio622060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.Audio622060.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
    // Brings the cache states of the playlist's tracks in line with the cached files and the player.
    final class SyncCacheTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set by startCacheSync before execute; doInBackground reads the playlist and both
         * services through it.
         */
        Audio622060 activity;
        /**
         * Runs on a worker thread and loops over every track until cancelled. With a player
         * service it also requeues queued downloads when the downloader is enabled, marks PLAYING
         * or STREAMING records of other tracks as STOPPED, and gives the current track of this
         * playlist PLAYING, STREAMING or PAUSED. Without one, only the downloaded flags are
         * reconciled. Returns whether any record changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean dirty = false;
            Playlist taskPlaylist = activity.playlist;
            if (taskPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheQueueEnabled = CacheSettings.isDownloaderEnabled();
                AudioService playerService = activity.service;
                if (playerService != null) {
                    boolean samePlaylist = taskPlaylist.hasSameId(playerService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is what each
                    // track is compared against with isSameTrack.
                    AudioItem serviceItem = samePlaylist ? playerService.getCurrentItem() : AudioItem.empty();
                    int count = taskPlaylist.size();
                    dirty = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = taskPlaylist.getItem(i);
                        if (item != null) {
                            String audioUrl = item.uri;
                            boolean atServiceItem = item.isSameTrack(serviceItem);
                            if (activity.cacheService.containsItem(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioUrl);
                                // A record flagged downloaded whose file is gone, or with caching
                                // disabled, loses the flag; a DOWNLOADED state without the flag
                                // gets it if the file exists and otherwise resets to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setCompleted(audioUrl, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCompleted(audioUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records are requeued only when the downloader is enabled
                                // and the track is still cacheable and not a live stream.
                                if (cacheQueueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !atServiceItem)) {
                                    activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current track's status is set even when its URI has no cache
                            // record yet.
                            if (samePlaylist && atServiceItem) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (playerService.isPaused()) {
                                    activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = taskPlaylist.size();
                    dirty = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = taskPlaylist.getItem(i);
                        if (item != null) {
                            String audioUrl = item.uri;
                            if (activity.cacheService.containsItem(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioUrl);
                                // A downloaded record whose file is present needs no change and is
                                // skipped without marking the result dirty.
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCompleted(audioUrl, false);
                                } else {
                                    // Records neither downloaded nor in DOWNLOADED state are left
                                    // alone here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCompleted(audioUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }
            return dirty;
        }
        @Override
        protected void onCancelled() {
        }
        /**
         * Runs on the main thread; rows are redrawn only when the task was not cancelled and a
         * record changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
