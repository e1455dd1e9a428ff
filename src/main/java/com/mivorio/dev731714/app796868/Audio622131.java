package com.mivorio.dev731714.app796868;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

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

import com.mivorio.dev731714.app796868.CacheItem.CacheState;
import com.mivorio.dev731714.app796868.Playlist.AdvanceTrigger;
import com.mivorio.dev731714.app796868.Playlist.Source;
import com.mivorio.dev731714.app796868.Playlist.RepeatMode;
import com.mivorio.dev731714.app796868.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio622131 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id, while the menu item
     * id carries the playlist position, so each group stands for one action on the row that was
     * long-pressed.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_VIEW_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_STOP_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME_DOWNLOADED_PLAYBACK = 15;
    private static final int GROUP_SUSPEND_ACTIVE_PLAYBACK = 16;
    private static final int GROUP_STOP_ACTIVE_PLAYBACK = 17;
    private static final int GROUP_STOP_INACTIVE_PLAYBACK = 18;
    private static final int GROUP_REMOVE_FROM_DISK = 19;

    // Permission request codes, one per kind of sound.
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * These values are used both as pendingPermission and as the request code given to
     * requestPermissions, so onRequestPermissionsResult catches them before the default case hands
     * any other code to the superclass.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog; showing
     * DIALOG_INDETERMINATE is what starts a track info fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_INDETERMINATE = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to resume the pending sound request.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Which REQUEST_SET_* action waits for a permission, and, in pendingPermissionType, the
     * playlist position it applies to; -1 in either means nothing is pending, and every path that
     * finishes or abandons the request resets both together.
     */
    private int pendingPermission = -1;
    private int pendingPermissionType = -1;

    // For storing current info in the track info dialog.

    String trackInfoTitle;
    /**
     * Text shown in the track info dialog; showTrackInfo fills these, onPrepareDialog copies them
     * into the views, and onSaveInstanceState keeps them so a recreated activity shows the same
     * info.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView; it is written to the bundle only while
     * the dialog is showing, and restored by a posted scrollTo after the description is set.
     */
    int trackInfoScrollY;

    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it; onCreate uses it
     * to pick a zero playlist age and onSaveInstanceState to decide whether to save the scroll
     * offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The item whose info is being fetched. It is set before DIALOG_INDETERMINATE is shown, read
     * by onPrepareDialog to start the fetch, cleared when the fetch ends or is cancelled, and
     * saved as a Parcelable across recreation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, if any; cancelling the progress dialog or destroying the
     * activity cancels it and sets this back to null.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream whose info came back without metadata; hasNewHtml compares
     * against it so the same stream is not fetched again. volatile makes a write visible to reads
     * on any thread.
     */
    volatile String lastBadHtml;

    /**
     * Mirrors the text last given to setTrackTitle, so code can test it against the no_track
     * string and it can be saved and restored without reading the view.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;
    /**
     * Player service reference set by playerConnection; it stays null until the bind completes and
     * is cleared in onDestroy, so every use below checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * At most one cache sync is kept here; startCacheSync cancels the previous one before starting
     * another, and onStop cancels and clears it.
     */
    private CacheSyncTask syncTask;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlaylistLoadTask playlistLoadTask;
    /**
     * The playlist the rows show. It is replaced when the playlist manager broadcasts a loaded or
     * expanded list, and may be swapped for the AudioService's own instance when both have the
     * same id.
     */
    private Playlist playlist;
    /**
     * Whether the options menu keeps its refresh item; it is true only for an expandable playlist
     * and survives recreation.
     */
    private boolean refreshNeeded;
    /**
     * Whether the track arrays describe a playlist that must be expanded by the playlist manager;
     * when false the list is built directly from resources and never reloaded.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a request to expand the refresh action view made before the menu existed;
     * onCreateOptionsMenu sees it and calls showRefreshAction again once the item is available.
     */
    private boolean refreshVisible;
    private int accentColor = -536870913;
    private int toolbarAccent = -536870913;
    /**
     * cacheBound holds bindService's result for the cache service; serviceBound turns true when
     * the player connection completes, and bindPending marks a bind already requested, so onStart
     * does not bind twice and onStop releases a bind that has not connected yet.
     */
    private boolean cacheBound;
    private boolean serviceBound;
    /**
     * True only on a fresh launch that did not come from the notification; the first time both the
     * service and the playlist are present, track 0 is played once if the player may be taken
     * over, and the flag is cleared.
     */
    private boolean autoPlayPending;
    private boolean paused;
    private boolean bindPending;

    /**
     * These flags gate both which context menu entries appear and whether their handlers act, and
     * showShareAction decides if the toolbar share item stays in the menu.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * A single reused Toast, so a new shuffle or repeat message replaces the one already on screen
     * instead of queuing behind it.
     */
    private Toast toast;

    private int toolbarColor;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only when there is no
     * saved state so a rotation does not replay it; -1 means none, and it is reset to -1 once
     * used.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;

    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Visibility the blinker gives the current-time view on its next tick; it flips after each
     * tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that constructs the
     * activity; showTrackInfo and the fetch error paths post dialog work through it.
     */
    private final Handler handler;

    /**
     * Index handed to StationNames.getName to build the fallback share text when a track yields no
     * text of its own.
     */
    int colorIndex = -1;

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
     * blinkVisible starts false, so the first blinker tick hides the current time.
     */
    public Audio622131() {
        blinkVisible = false;
        handler = new Handler();
    }

    /**
     * Builds "audio_event": "Audio" lowercased gives "audio", then the suffix is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622131_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise true only
     * if a file with that name exists in the service's cache directory. For a name "a.mp3" it
     * tests new File(cacheDir, "a.mp3").exists().
     */
    private static boolean isFileCached(Audio622131 activity, String fileName) {
        return activity.audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(activity.audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Reads the REPEAT_MODE key, defaulting to OFF's name; it returns null only when no
     * preferences object is available, and a stored string that is not a constant name makes
     * valueOf throw.
     */
    private RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same pattern for the PLAYLIST_MODE key, defaulting to SEQUENTIAL's name; null only without
     * preferences, which makes getShuffleMode fall back.
     */
    private ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Returns whether this app may modify the system settings.
     *
     * @return true if we are allowed to write to Settings.
     */
    private boolean canWriteSettings() {
        // Below Android M the write-settings permission is granted at install time, so there is
        // nothing to ask and the answer is true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    // True unless the device reports that it has no telephony.
    private boolean isNoPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is counted as having a phone. The context menu offers the
        // ringtone entry only when this is true, and setAsSound refuses a ringtone when it is
        // false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns true if the storage card is present and can be written to.
     *
     * @return true, if the storage card is writable.
     */
    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only or absent card gives false, and setAsSound then
        // shows the no-storage toast.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The local broadcast manager is fetched before anything else because onStart registers
        // every receiver through it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622131_activity_title);
        // The player controls come from a stub; NO_ID keeps the id declared by the inflated layout
        // root instead of assigning a new one.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }

        // Buttons are looked up only if not already cached; each may be absent from the layout, so
        // listeners are attached only to those found.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code uses recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter updates do not change the RecyclerView's own size, which lets it skip a full
        // relayout on data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the restored state shows a track info fetch or dialog in progress,
        // which forces a zero max age for the playlist load below.
        boolean loadingPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Key spelling must stay identical to the one written in onSaveInstanceState, or the
            // value silently comes back as null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // getParcelable yields null when the key is absent, which is the case whenever no
            // fetch was pending at save time.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            loadingPlaylist = pendingItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title line from the saved text so it shows before the service
            // reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            // The bundle keys differ from the field names: StartProgressWhenActionReady holds
            // refreshVisible, NeedRefreshAction holds refreshNeeded and PlaylistIsExpandable holds
            // playlistExpandable.
            refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is ignored on recreation so an orientation change does not trigger
            // auto-play again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from the notification returns to playback already in progress, so it must not
        // auto-play track 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the playlist manager is idle, this activity decides how to get its list now;
        // otherwise it waits for the manager's broadcasts and only restores menu state.
        if (!Audio622131_PlaylistManager.isLoading(this)) {
            // Whether the type and file arrays call for expansion is decided from resources each
            // time, not stored.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio622131_track_types, R.array.Audio622131_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Playlist is expandable, so reload it; no age limit while track info is involved.
                long maxAge = !showingTrackInfo && !loadingPlaylist
                        ? 86400000L
                        : 0L;

                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays, with
                // no round trip through the playlist manager service.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.templateName = "Audio622131/playlist_117";
                Playlist.PlaylistExpander expander = builder.fromResources(
                        this,
                        R.array.Audio622131_track_files,
                        R.array.Audio622131_track_titles,
                        R.array.Audio622131_track_descriptions,
                        R.array.Audio622131_track_types);

                // Modes come from the saved preferences so the new list matches what the
                // indicators show.
                expander.source = Source.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                // The list exists now, so the adapter can be attached and the cache sync started
                // straight away.
                refreshList();
            }
        } else {
            // Already loading or expanding.
            if (savedInstanceState == null) {
                // On a fresh create while the manager is busy, expandability is recomputed; on
                // recreation the restored values are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio622131_track_types, R.array.Audio622131_track_files);
                refreshNeeded = playlistExpandable;
            }
            // If the manager is expanding, the refresh action shows progress; before the menu
            // exists, showRefreshAction only sets refreshVisible.
            if (Audio622131_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout attachLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, attachLayout);

        // The window manager's default display may be null, in which case lastRotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the accent from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int accentColor) {
        // -1 means no main colour was found, so the controls keep their background; the accent
        // goes to applyThemeColor, which also treats -1 as use the theme.
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout musicArea = (LinearLayout) findViewById(R.id.music_controls);
            if (musicArea != null)
                musicArea.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(accentColor);
    }

    /**
     * Asks the playlist manager service to read the saved playlist file. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter makes PlaylistManagerReceiver
     * expand the playlist from resources.
     */
    private void loadPlaylist(long maxAge) {

        //
        // Load any previously saved playlist.
        //

        Intent loadPlaylistIntent = new Intent("com.mivorio.dev731714.app796868.Audio622131.PlaylistManager.action.LOAD", null, this, Audio622131_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622131_playlist.json");

        // Time in milliseconds after which the stored playlist will be ignored.
        loadPlaylistIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // startService returns at once; the playlist appears only when the broadcast comes back.
        startService(loadPlaylistIntent);
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, which must hold the recycler, the music controls stub and the ad
        // layout used in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not used; the permission is read again with canWriteSettings, and if
        // granted the saved request continues into the storage permission step, otherwise it is
        // dropped.
        switch (requestCode) {

            case REQUEST_PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Both values must still be set, since cancelling the earlier confirm dialog
                    // resets them to -1.
                    if (pendingPermission != -1 && pendingPermissionType != -1)
                        requestRingtonePermission(pendingPermission, pendingPermissionType);
                } else {
                    pendingPermission = -1;
                    pendingPermissionType = -1;
                }
                break;
        }

        // Every result is also passed to the superclass, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Every entry carries the row position as its item id, which onContextItemSelected reads
        // back. A null item still gets the sound and share entries, only without the info entry
        // and with a generic header.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(GROUP_VIEW_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (showRingtoneOption && isNoPhone())
                    menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                if (showNotificationOption)
                    menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                if (showAlarmOption)
                    menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                if (showShareOption)
                    menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The row position was stored as the item id when the menu was built; -1 goes straight to
        // the superclass.
        int position = menuItem.getItemId();
        if (position != -1) {
            AudioItem playListEntry;
            boolean changed;
            Intent shareIntent = null;


            switch (menuItem.getGroupId()) {

                // When settings may be written, the flow goes directly to the storage permission;
                // otherwise the user is first sent to the write-settings screen and
                // onActivityResult resumes with the same type and position.
                case GROUP_SET_RINGTONE:
                    if (showRingtoneOption) {
                        if (canWriteSettings())
                            requestRingtonePermission(REQUEST_SET_RINGTONE, position);
                        else
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                    break;

                case GROUP_SET_NOTIFICATION_SOUND:
                    if (showNotificationOption) {
                        if (canWriteSettings())
                            requestRingtonePermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        else
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                    break;

                case GROUP_SET_ALARM_SOUND:
                    if (showAlarmOption) {
                        if (canWriteSettings())
                            requestRingtonePermission(REQUEST_SET_ALARM_SOUND, position);
                        else
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                    }
                    break;

                // Share text comes from buildNowPlayingText; errors show a toast and leave
                // shareIntent null so no chooser is started.
                case GROUP_SHARE:
                    if (showShareOption) {
                        if (playlist != null) {
                            playListEntry = playlist.getItem(position);
                            if (playListEntry != null) {

                                // Example 'Now listening to [urlOrTitle] (Album, Artist, Genre)
                                // where [urlOrTitle] is title or [title (url)]

                                String text = buildNowPlayingText(playListEntry);

                                // An item with neither title nor uri yields "", so the share falls
                                // back to the station name in the listening_to string.
                                if (text.length() == 0) {
                                    String name = StationNames.getName(this, colorIndex);
                                    text = getString(R.string.listening_to, name);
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

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;


                // Only records the item and shows the progress dialog; onPrepareDialog then starts
                // the fetch that matches the item's type.
                case GROUP_VIEW_INFO:
                    if (playlist != null) {
                        playListEntry = playlist.getItem(position);
                        if (playListEntry != null) {
                            pendingItem = playListEntry;
                            showDialog(DIALOG_INDETERMINATE);
                        }
                    }
                    break;

                // Only cacheable, non-live items qualify. A PLAY intent for this row is wrapped in
                // a PendingIntent and given to the cache service, which is passed it for use once
                // the download ends. Each PendingIntent takes its own code from
                // RequestCodes.next(), because PendingIntent matching ignores extras and flag 0
                // would hand back an earlier one with stale extras for the same code.
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        playListEntry = playlist.getItem(position);
                        if (playListEntry != null && playListEntry.isCacheable() && !playListEntry.trackType.isLiveStream()) {
                            int requestCode = RequestCodes.next();

                            String title = playListEntry.title;

                            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                            if (playlist != null)
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", playlist.id);

                            // The manager prefix and the reload PendingIntent travel with the play
                            // intent so the player can identify and reload this activity's
                            // playlist file.
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622131_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);

                            Intent serviceIntent = Audio622131_PlaylistManager.createLoadIntent(Audio622131.this, "Audio622131_playlist.json");
                            PendingIntent playlistReloadServiceIntent = PendingIntent.getService(Audio622131.this, RequestCodes.next(), serviceIntent, 0);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", playlistReloadServiceIntent);

                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            // When the cache service is bound its download method is called
                            // directly; otherwise a DOWNLOAD intent with AUTOPLAY set starts it,
                            // using the application context.
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(playListEntry.uri, false, true, playIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", playListEntry.uri);
                                    cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", playIntent);

                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio622131.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Same eligibility rule as download-and-play, but nothing is played: the bound
                // service queues the download, or a DOWNLOAD intent is sent with AUTOPLAY false.
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        playListEntry = playlist.getItem(position);
                        if (playListEntry != null && playListEntry.isCacheable() && !playListEntry.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(playListEntry.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", playListEntry.uri);
                                cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound service; there is no intent fallback, so while
                // unbound this does nothing.
                case GROUP_STOP_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        playListEntry = playlist.getItem(position);
                        if (playListEntry != null)
                            audioCacheService.cancelDownload(playListEntry.uri);
                    }
                    break;

                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the service is not bound.
                case GROUP_REMOVE_FROM_DISK:
                    if (playlist != null) {
                        playListEntry = playlist.getItem(position);
                        if (playListEntry != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(playListEntry.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", playListEntry.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Both groups play the row exactly as a tap would.
                case GROUP_PLAY:
                case GROUP_RESUME_DOWNLOADED_PLAYBACK:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Rewinds the player only when this row is the player's current item in the same
                // playlist; in both cases the saved cache position for the row's uri is set to 0,
                // and the rows are redrawn only if something changed.
                case GROUP_STOP_INACTIVE_PLAYBACK:
                    changed = false;
                    if (audioService != null && playlist != null) {
                        // If the selected item is the one being played, rewind the player too;
                        // in any case reset the cached position of this item.

                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            changed = true;
                        }
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Pauses only when this row is the current item of the list the player holds; any
                // other row is left alone. Auto-resume is turned off first so the pause sticks.
                case GROUP_SUSPEND_ACTIVE_PLAYBACK:
                    if (audioService != null && playlist != null) {
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            // Current item is playing. Suspend the player.
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                // Stops the player under the same current-row rule as suspend.
                case GROUP_STOP_ACTIVE_PLAYBACK:
                    if (audioService != null && playlist != null) {
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Groups not known here go to the superclass, which decides the return value.
                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }

    }

    /**
     * Managed dialogs are created once per id and kept until removeDialog; onPrepareDialog fills
     * or starts them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface intf, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface intf) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_INDETERMINATE:
                // Shown while the track info fetch runs; it has no progress value, only a message.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface intf) {
                        // Cancel stops the fetch, forgets the item and removes the dialog, so it
                        // is built again next time; with no task running it does nothing.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_INDETERMINATE);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the toolbar or removed. The refresh item is kept only when
        // refreshNeeded, and refreshItem is captured so a later showRefreshAction can expand it.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // Applies a progress request that arrived before the menu existed.
            if (refreshVisible) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise sets refreshVisible
     * so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshVisible = false;
        } else {
            refreshVisible = true;
        }
    }

    /**
     * Collapses the action view if present and always clears any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshVisible = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Starts as handled; cases that set it false let the superclass see the item too.
        boolean handled = true;

        switch (item.getItemId()) {
            // The scroll position is saved first because the expanded list will be shown by
            // refreshList, which restores it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Shuffle changes report unhandled so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat changes need a playlist; without one the item goes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            // Stop needs the bound service; the action name comes from the service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Text comes from the player's now-playing text when it is prepared, else from the
            // playlist's current item, and if both are empty from the station name.
            case R.id.share:
                AudioItem trackAudioItem = null;
                String text = "";

                if (audioService != null && audioService.isPrepared()) {
                    // We have an audio service and it has a current track.
                    String title = audioService.getNowPlayingText();

                    // A null, empty or no_track text from the player adds nothing.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    // A remote item adds its uri after a space, for example a listening_to text
                    // followed by " " and the stream address; with no text it is the uri alone.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";

                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackAudioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(trackAudioItem);
                }

                if (text.length() == 0) {
                    String name = StationNames.getName(this, colorIndex);
                    text = getString(R.string.listening_to, name);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;

            default:
                handled = false;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the shuffle mode menu option
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {

            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem item = shuffleSubmenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // Check the repeat mode menu option
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {

            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemId;

                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatSubmenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here are read back in onCreate and must match it exactly.
        super.onSaveInstanceState(outState);
        // The item is written only when a fetch is pending, so onCreate reads null otherwise.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog shows; if not saved, onCreate reads the
        // default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollerView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollerView != null) {
                trackInfoScrollY = scrollerView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Field and key names differ here as in onCreate; keep both sides in step.
        outState.putBoolean("StartProgressWhenActionReady", refreshVisible);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause so refreshList can scroll back to it.
        super.onPause();
        saveListPosition();
        paused = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        paused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists react. The manager's saved status picks the action: EXPANDED
        // expands again, SAVED reloads with a 24 hour max age, and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio622131_PlaylistManager.loadStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Binds the player with its START action and player type 0; bindPending stops a second
        // bind while the first is still connecting.
        super.onStart();

        streamType = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE starts the service if it is not running; the reference arrives
            // later in playerConnection.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound with its START action.
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so onStop unbinds only a connection the
            // system accepted.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once per start and cleared in onStop;
        // LocalBroadcastManager delivers to them on the main thread.
        if (audioServiceReceiver == null) {
            IntentFilter flt = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            flt.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            flt.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            flt.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            flt.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");

            // With DEFAULT in the filter, intents that carry the DEFAULT category still match.
            flt.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, flt);
        }

        if (ringtoneReceiver == null) {
            IntentFilter flt = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            flt.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            flt.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, flt);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter flt = new IntentFilter("com.mivorio.dev731714.app796868.Audio622131.PlaylistManager.broadcast.PLAYLIST_LOADED");
            flt.addAction("com.mivorio.dev731714.app796868.Audio622131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            flt.addAction("com.mivorio.dev731714.app796868.Audio622131.PlaylistManager.broadcast.PLAYLIST_SAVED");
            flt.addAction("com.mivorio.dev731714.app796868.Audio622131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            flt.addAction("com.mivorio.dev731714.app796868.Audio622131.PlaylistManager.broadcast.ERROR");
            flt.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, flt);
        }
        // Cache broadcasts either start a new cache sync or redraw the rows.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Shows the idle state if the player is not bound yet; the connection callback refreshes
        // again once it is.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved before the services are unbound, unless the manager is already
        // saving.
        if (playlistExpandable && !Audio622131_PlaylistManager.isSaving(this))
            savePlaylist();

        // A sync still running would keep reading the service fields, so it is cancelled before
        // they go away.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || bindPending) {
            // Unbinds also when the bind is only pending, so a connection requested but not
            // completed is released.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cached views are dropped so the next lookup fetches them again with findViewById.
        titleView = null;
        seekBar = null;
        // Collapses the refresh action and clears any deferred request so it is not replayed on
        // the next menu creation.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {

        // The metadata fetch is cancelled and references dropped before the blinker stops and the
        // superclass finishes.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        progressBlinker.stop();
        super.onDestroy();
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and, when the player is
     * bound, with its playback state. doInBackground returns a Boolean saying whether any record
     * changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; the task reads the activity's playlist and service
         * fields through it.
         */
        Audio622131 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean changed = false;

            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // When caching is off, keepCachedFiles is false, so every downloaded record counts
                // as missing and is reset.
                boolean keepCachedFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloaderEnabled();

                AudioService playerService = activity.audioService;
                if (playerService != null) {
                    boolean isCurrentList = currentPlaylist.hasSameId(playerService.getPlaylist());
                    // The player's current item counts only when it plays this same list;
                    // otherwise an empty item is used, which matches no row.
                    AudioItem current = isCurrentList ? playerService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();

                    // The loop checks isCancelled on each pass so a cancelled sync stops early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        boolean isCurrent = item.isSameTrack(current);

                        // Items with no cache record are skipped.
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A record marked downloaded whose file is gone, or whose file does
                            // not count because caching is off, is marked not completed.
                            if (cacheItem.downloaded) {
                                boolean fileExists = keepCachedFiles && Audio622131.isFileCached(activity, cacheItem.fileName);
                                if (!fileExists) {
                                    // Not in the cache.

                                    activity.audioCacheService.setCompleted(url, false);
                                    changed = true;
                                }
                            } else {
                                // A record whose state says DOWNLOADED but whose flag is not set
                                // is completed if the file exists, otherwise reset to NONE.
                                if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists = keepCachedFiles && Audio622131.isFileCached(activity, cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setCompleted(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            // Queued items are queued again only when auto-download is on and the
                            // item is cacheable and not a live stream.
                            if (cacheItem.state == CacheState.QUEUED) {
                                if (autoDownload) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                            } else if (cacheItem.state == CacheState.PLAYING || cacheItem.state == CacheState.STREAMING) {
                                if (!isCurrentList || !isCurrent) {
                                    // The cache item appears to be playing but isn't the current item.
                                    activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item's record follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused; a stopped player changes nothing here.
                        if (isCurrentList && isCurrent) {
                            // Update playback status
                            if (playerService.isPlaying()) {
                                activity.audioCacheService.setStatus(url,
                                        playerService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                                changed = true;
                            } else if (playerService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No audio service connected
                    int size = currentPlaylist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;

                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                boolean fileExists = keepCachedFiles && Audio622131.isFileCached(activity, cacheItem.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.setCompleted(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                boolean fileExists = keepCachedFiles && Audio622131.isFileCached(activity, cacheItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setCompleted(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Autoboxed into the Boolean that onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A cancelled task or one that changed nothing leaves the rows as they are.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives the player binder, then aligns the shown list with the service's list and performs
     * any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder service) {
            // The service comes from the binder's reference; a null result leaves audioService
            // null and the checks below skip the service work.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null) {
                // Match buttons etc to current playback state.

                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {

                // Three cases: a service with no or an empty list gets ours; one holding a list
                // with the same id is kept and its instance replaces ours so both share index and
                // state; a different list is left alone.
                Playlist currentList = audioService.getPlaylist();
                if (currentList == null || currentList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.hasSameId(currentList)) {

                    // Use the playlist that the audio service is already using.

                    playlist = currentList;
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentList);
                    }
                }

                // Auto-play takes over only a stopped player or one paused on another list; for
                // example, a player paused on this list stays paused and keeps its position.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                // An explicit autoPlayTrack wins over autoPlayPending, and both are consumed
                // whether or not the track was played.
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

            // Indicators are redrawn from the saved modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            // Called when the service's process is lost; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder service) {
            // The cache file is selected before the activity's own cache file is loaded and
            // merged; the sync runs only after both calls.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            String currentFileName = "audio_cache.dat";
            audioCacheService.selectFile(currentFileName);
            audioCacheService.loadAndMerge("Audio622131_cache.dat");
            // The rows show the tracks' cache state.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            // Runs with the adapter already pointing at the service, so any corrected state is
            // shown when the sync ends.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            // With the service gone, isFileCached returns false and the cache actions fall back to
            // intents or do nothing.
            audioCacheService = null;
            playlistLoadTask = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the player holds this activity's playlist.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState constant name; a null or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

                switch (newState) {
                    // A new track is being prepared: show its text, show pause, stop the blink and
                    // reset the position to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // refreshPlaybackUi reads duration and position and restarts the once-a-second
                    // progress updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Paused shows play and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    // The seek bar is looked up again because onStop clears it. A real track title
                    // is replaced by an empty line, while the no_track text is left as is.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so their playback markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An empty text shows no_track. A non-empty text is blanked when the player is
                // stopped and a real title is shown, so a stopped player does not bring an old
                // title back.
                String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {

                // An error message replaces the title line; a missing message leaves it unchanged.
                String message = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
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
            } else if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart and unregistered and cleared in onStop, like the other receivers.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        // cancel(true) interrupts the old task, and a cancelled AsyncTask gets onCancelled instead
        // of onPostExecute, so only the newest sync redraws the rows.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        // execute uses AsyncTask's serial executor, so the new task runs after the cancelled one
        // has finished.
        syncTask.execute();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns playlist manager broadcasts into a new playlist, a fresh expansion, or a change of the
     * refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the player's list with the
                // previous playlist; a player holding no list counts as playing this one.
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().hasSameId(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio622131_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    // The loaded list takes the modes from preferences so it matches the
                    // indicators.
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Both callers pass the playlist field, so the list given and the one compared
                    // inside are the same object.
                    syncWithService(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The list is saved back with the modes just applied.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // After the list and service are aligned the controls are refreshed, and a
                    // paused player on this list starts the blink.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio622131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().hasSameId(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio622131_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev731714.app796868.Audio622131.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
                // anything, collapsing the refresh action.
                String statusString = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    /**
     * Carries the player's position and state into a newly loaded list with the same id, then
     * gives the list to the player. A list with a different id makes it return without handing
     * anything over.
     */
    private void syncWithService(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.verify();
                if (!currentList.isEqualTo(playlist)) {
                    if (!currentList.hasSameId(newList))
                        return;

                    // Find the player's current item in the new playlist; it might not be
                    // at the position given by currentIndex().
                    int currentIndex = currentList.getCurrentIndex();
                    // The index is trusted only if the item there is the player's current item;
                    // otherwise the item is searched by equality, then by uri. For example, with
                    // the player on the uri of the old row 3 and that uri now at row 5, the new
                    // list's current index becomes 5.
                    if (currentIndex == -1 || !AudioItem.areSame(currentList.getItem(currentIndex), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newList.indexOf(currentItem);

                            if (currentIndex == -1)
                                currentIndex = newList.indexOfUri(currentItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // -1 or any out-of-range result leaves the new list's current index unchanged.
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }

                // Ensure the playback state in the playlist matches that in the service.
                newList.playerState = audioService.getPlaybackState();
            }

            // Runs whenever the player is bound, also when the player had no list before.
            audioService.setPlaylist(newList);
            audioService.playerType = 0;
        }
    }

    /**
     * Attaches or updates the adapter, links the cache service, starts a sync, restores the scroll
     * position, and then performs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622131);
            recyclerView.setAdapter(adapter);
        } else {
            // Just refresh the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        // Each new list gets a fresh sync because its items may have different cache records.
        startCacheSync();
        // Scrolls to the row saved by saveListPosition, defaulting to 0.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean playingThisPlaylist;

            // Auto-play starts only when the service is stopped, or when it is paused on a
            // different list, so a track paused in this list is not restarted. autoPlayTrack is
            // cleared either way.
            if (autoPlayTrack >= 0) {
                playingThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                    playTrack(autoPlayTrack);

                // autoPlayTrack is used once; autoPlayPending is also cleared further down.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                playingThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                    playTrack(0);
            } else {
                // With nothing pending the method returns here and autoPlayPending is left as it
                // is.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Asks the playlist manager to expand the resource arrays into a playlist. The template built
     * here is stored with the manager first, the result comes back as a PLAYLIST_EXPANDED
     * broadcast, and the manager is asked to save to the same file afterwards.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.mivorio.dev731714.app796868.Audio622131.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622131_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio622131/playlist_117";
        expander.source = Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        // The template carries the current modes and this activity's class name, and is stored
        // before the EXPAND intent is sent.
        Audio622131_PlaylistManager.setCurrentPlaylist(expander.build());

        expandPlaylistIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622131_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622131_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622131_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622131_track_types);

        expandPlaylistIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622131_playlist.json");
        expandPlaylistIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);
        // Shows the refresh action as busy until PLAYLIST_EXPANDED or ERROR_EXPANDING collapses
        // it.
        showRefreshAction();
    }

    /**
     * Pause is shown and play hidden only when playing is true and the player holds this playlist;
     * in every other case play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThis = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingThis)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingThis)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps statusText and the view in step; the view is looked up again whenever it was cleared.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTime(String string) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(string);
    }

    private void setTotalTime(String string) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(string);
    }

    /**
     * The current index is set first, so the selection moves even when the player is not bound. It
     * then needs both an item at that row and a player, hands over the list, and sends PLAY with
     * the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setAutoResume(false);
        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        startIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
        startService(startIntent);

        // Cleared so the next setTrackTitle looks the view up again.
        titleView = null;

        // When not bound, the play intent is also used to bind, and the connection callback
        // refreshes the controls; otherwise they are refreshed now.
        if (!serviceBound) {
            bindPending = true;
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Applies the mode to the player and to the playlist, redraws the indicator and saves it under
     * REPEAT_MODE; commit writes synchronously, so the next getRepeatMode reads the new value.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffles the shown list, then the player's list only when it is a different instance. For
     * example, when the player holds this same instance it is shuffled once, not twice; the mode
     * is then saved under PLAYLIST_MODE.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        Playlist pl;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        pl = audioService != null
                ? audioService.getPlaylist()
                : null;

        if (pl != null) {
            pl.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !pl.isSameInstance(playlist))
                    pl.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, apart from getPreferences, which holds the
     * list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode always wins; the playlist, the player and then SEQUENTIAL are used only when
     * no preferences are available.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode, ending with OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The list is stored with the manager before the SAVE intent is sent, and it is written to the
     * same file that loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev731714.app796868.Audio622131.PlaylistManager.action.SAVE", null, this, Audio622131_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622131_playlist.json");

        Audio622131_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * The seek bar is looked up on every call; without it nothing is updated. It is enabled only
     * while the player holds this playlist.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                int duration = audioService.getDuration();
                // The duration becomes the bar's maximum, so positions from the player map
                // straight onto progress.
                seekBar.setMax(duration);

                // The title is taken from the player only when none is shown yet or it still says
                // no_track.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getCurrentPosition();
                // A position of -1 shows as zero.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                pos = audioService.getDuration();
                if (pos != -1) {
                    setTotalTime(TimeFormatter.format(pos));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // While playing, progressRunnable runs after 1000 ms and keeps posting itself
                    // until playback stops.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on each refresh. Only user moves seek the player, and only
            // on this playlist; the time label follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Idle state: disabled bar, zero times, play button, no_track title, no blink, and
            // redrawn rows.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Needs both the blinker and the cached time view; it stops blinking and leaves the time
     * visible.
     */
    private void resetBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The parameter hides the toolbarColor field. -1 takes the theme's control colour as accent,
     * if the theme is set; toolbarAccent is the theme's inactive form of it. Play, pause, prev,
     * next, title and times use the accent, and the shuffle and repeat indicators use the inactive
     * colour.
     */
    private void applyThemeColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, toolbarTheme));
                accentColor = toolbarColor;
            }
        } else {
            accentColor = toolbarColor;
        }

        toolbarAccent = accentColor;
        int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            toolbarAccent = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    /**
     * SHUFFLE only tints the current drawable with the accent; SEQUENTIAL resets the drawable and
     * tints it inactive.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv == null)
            return;


        switch (shuffleMode) {
            case SHUFFLE:
                iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                break;
            case SEQUENTIAL:
            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iv.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF share the repeat icon and differ
     * only in tint, accent for all and inactive for off.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv == null)
            return;


        switch (repeatMode) {
            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case OFF:
            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Checks in order: writable storage, a playlist, a valid row, not a live stream, and a phone
     * for ringtones; each failure shows its own toast. Passing all starts SetRingtoneService with
     * the item, the playlist folder and the ringtone type.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (!isStorageMounted()) {
            // getTypeLabel names the sound kind in the message; the three RingtoneManager types
            // are the only ones it accepts.
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        } else if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position)
                    ? playlist.getItem(position)
                    : null;

            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                } else if (!isNoPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending request, then: without storage permission it shows a rationale dialog or
     * asks directly with messageType as request code; with permission it sets the sound now and
     * clears the pending values. trackNumber is the playlist position.
     */
    private void requestRingtonePermission(int messageType, int trackNumber) {

        pendingPermission = messageType;
        pendingPermissionType = trackNumber;

        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface intf, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The dialog answers later, so the code is read from the
                                        // field, not the parameter.
                                        ActivityCompat.requestPermissions(Audio622131.this, new String[]{WRITE_EXTERNAL_STORAGE}, pendingPermission);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermission = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface intf) {
                                pendingPermission = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // The answer comes to onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, messageType);
            }
        } else {
            // A messageType that is not one of the three request codes does nothing, and the
            // pending values are still cleared.
            switch (messageType) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermission = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Stores the pending request and asks for confirmation; OK opens the system write-settings
     * screen for this app, and onActivityResult continues the flow.
     */
    private void requestWriteSettingsPermission(int messageType, int trackNumber) {
        pendingPermission = messageType;
        pendingPermissionType = trackNumber;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface intf, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent manageWritePermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri makes the settings screen open on this app's
                                // own entry.
                                manageWritePermissionIntent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                                startActivityForResult(manageWritePermissionIntent, REQUEST_PERMISSION_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermission = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface intf) {
                        pendingPermission = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * An interrupted request can arrive with empty results, which the length checks treat as
     * denied. The pending values are cleared for every code, also after the superclass handles an
     * unknown one.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermission = -1;
        pendingPermissionType = -1;
    }

    /**
     * Ads are set up again in the same layout when the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout attachLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, attachLayout);
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            // Plays the playlist's current index, or 0 with no playlist, after handing the list to
            // the player.
            case R.id.play:
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // When the player holds this list it gets the PREVIOUS action; otherwise only the
            // shown list's index moves and the rows redraw, without playing.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Same rule as previous, using a manual advance on the shown list.
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            case R.id.indicator_shuffle:
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    // We're currently playing in sequence.
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF.
            case R.id.indicator_repeat:
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Null or empty messages are skipped; the first call creates the Toast and later calls only
     * change its text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button argument; dismissing
     * with back goes to the cancel listener.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Builds the share text from title, album, artist and genre. For example, title "Song", album
     * "A" and genre "G" with no artist give "Song (A, G)". A linkable item adds a space and its
     * URL, and an item without a title uses its URL alone. A non-empty result is wrapped in
     * listening_to, and an empty one is returned as "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String genre = item.genre;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;

                // Example 'Now listening to [title] (Album, Artist, Genre)'
                if (hasAlbum || hasArtist || hasGenre) {
                    // Example: album "A", no artist, genre "G" gives "Song (A, G)"; only an artist
                    // gives "Song (Artist)".
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist)
                            title += ", " + artist;

                        if (hasGenre)
                            title += ", " + genre;
                    } else if (hasArtist) {
                        title += artist;

                        if (hasGenre)
                            title += ", " + genre;
                    } else {
                        title += genre;
                    }

                    title += ")";
                }

                // Example 'Now listening to [urlOrTitle]
                // where [urlOrTitle] is title or [title (url)]

                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }

                text = title;
            } else {
                // Without a title the uri alone is used, and a null or empty uri leaves the text
                // empty.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }

        // Only non-empty text is wrapped in listening_to, so callers can test for "" to pick their
        // own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Updates the bar and the current time once a second and stops rescheduling itself once the
     * player is no longer playing. A -1 position is passed to setProgress, which ProgressBar
     * clamps to 0.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick sets the current time's visibility from blinkVisible and then flips it, so the
     * time alternates between shown and hidden while paused.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True only when both are present and the shown playlist has the same id as the player's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Uses the activity's own preferences; with no saved value it scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is; with a playlist it also stores its
     * player state name, which must not be null, and its current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        spe.putString("playerState", playlist.playerState.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    spe.commit();
                }
            }
        }
    }

    /**
     * Any type besides alarm, ringtone and notification throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
    }

    /**
     * For the info dialog it fills the title and shows each section only when its text is
     * non-empty. For the progress dialog it starts the fetch that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // An empty or missing title shows track_has_no_title.
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);

                        textView.setText(title);
                    }

                    // Each section's heading, divider line and text are shown or hidden together.
                    View line1 = trackInfoView.findViewById(R.id.artist_heading);
                    View line2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (line1 != null)
                            line1.setVisibility(View.VISIBLE);
                        if (line2 != null)
                            line2.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoArtist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line1 != null)
                            line1.setVisibility(View.GONE);
                        if (line2 != null)
                            line2.setVisibility(View.GONE);
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    line1 = trackInfoView.findViewById(R.id.album_heading);
                    line2 = trackInfoView.findViewById(R.id.album_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (line1 != null)
                            line1.setVisibility(View.VISIBLE);
                        if (line2 != null)
                            line2.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoAlbum);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line1 != null)
                            line1.setVisibility(View.GONE);
                        if (line2 != null)
                            line2.setVisibility(View.GONE);
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    line1 = trackInfoView.findViewById(R.id.year_heading);
                    line2 = trackInfoView.findViewById(R.id.year_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (line1 != null)
                            line1.setVisibility(View.VISIBLE);
                        if (line2 != null)
                            line2.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoYear);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line1 != null)
                            line1.setVisibility(View.GONE);
                        if (line2 != null)
                            line2.setVisibility(View.GONE);
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    line1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (line1 != null)
                            line1.setVisibility(View.VISIBLE);
                        if (line2 != null)
                            line2.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line1 != null)
                            line1.setVisibility(View.GONE);
                        if (line2 != null)
                            line2.setVisibility(View.GONE);
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    line1 = trackInfoView.findViewById(R.id.description_heading);
                    line2 = trackInfoView.findViewById(R.id.description_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (line1 != null)
                            line1.setVisibility(View.VISIBLE);
                        if (line2 != null)
                            line2.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoDescription);
                            infoText.setVisibility(View.VISIBLE);

                            // Restore scroller position.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (line1 != null)
                            line1.setVisibility(View.GONE);
                        if (line2 != null)
                            line2.setVisibility(View.GONE);
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_INDETERMINATE) {
            // A live stream is fetched with ShoutcastInfoTask unless its uri is the last one that
            // gave no metadata, in which case empty info is shown at once.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoListener listener = new Audio622131TrackInfoDownloadListener(this, item);
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(listener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener listener = new Audio622131TrackInfoLoadedListener(this, item);
                    // Assets are opened with the playlist folder as prefix, for example folder
                    // "music" and uri "a.mp3" give "music/a.mp3"; an IOException drops the fetch
                    // and posts the fallback runnable.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;

                        // Any folder is included in the url.
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio622131TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other item is read from its uri by StreamInfoTask.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item means nothing to fetch, so the error runnable is posted.
                if (handler != null) {
                    handler.post(new Audio622131TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * A null uri gives false, which leads to showing empty info without a fetch.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the fetch fields at once, then posts the dialog work through the handler. It removes
     * the progress dialog, fills the info fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_INDETERMINATE);

                    String shoutcast;
                    String crLf = System.getProperty("line.separator");

                    // StreamMetadata.empty() is compared by identity, so only that exact object
                    // counts as no metadata.
                    if (info != null && info != StreamMetadata.empty()) {
                        // A song title is appended after two line separators, for example "Radio",
                        // a blank line, then "Song"; otherwise only the item title is used.
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + crLf + crLf + info.getSongTitle()
                                : item.title;

                        // Any non-zero status reads as online; the other lines fill listener
                        // counts and bitrate into their string templates.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crLf +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crLf +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + crLf +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + crLf +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream that gave no metadata is remembered, so the next info request
                    // for it skips the fetch.
                    if (item.trackType.isLiveStream() && (info == null || info == StreamMetadata.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }
}
