/*
 * Drives a screen that lists a playlist of audio tracks and controls their playback through a
 * bound AudioService, with track caching through a bound AudioCacheService. The playlist is either
 * built at once from resource arrays or, when expandable, obtained from
 * Audio622132_PlaylistManager, a service started with LOAD, SAVE or EXPAND intents that swaps
 * playlists through its static current-playlist slot and replies with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * saves, unbinds and unregisters them, so broadcasts reach the screen only between those two
 * calls. Row taps, transport buttons and the context menu become intents for the audio or cache
 * service, or a permission chain that ends by starting SetRingtoneService. Track details are
 * fetched by background tasks behind a progress dialog and shown in a managed dialog whose
 * contents survive recreation through the saved-instance bundle.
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
import android.content.res.AssetManager;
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
 * The activity passes itself three times to the PlaylistAdapter constructor in refreshList, so row
 * taps arrive in onItemClick and long presses in onCreateContextMenu. Clicks on the transport
 * buttons and on the shuffle and repeat indicators arrive in onClick.
 */
public class Audio622132 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Set once in onCreate and assumed non-null afterwards; several methods call
     * recyclerView.getAdapter() and cast it to PlaylistAdapter, which holds because refreshList is
     * the only place here that installs an adapter.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used by saveListPosition and restoreListPosition to read and restore the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist shown in the list. It stays null until onCreate builds it from resources or a
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies it, and onServiceConnected may swap
     * it for the service's own instance when both have the same id; most methods check it for
     * null.
     */
    private Playlist playlist;
    /**
     * Set by cacheConnection when the cache service connects and cleared on disconnect.
     * CacheSyncTask also reads it from its background thread, so code here must tolerate it
     * turning null between two checks.
     */
    private AudioCacheService cacheService;
    /**
     * Holds the result of bindService in onStart, so false means there is nothing to unbind in
     * onStop; cacheConnection also sets it to true once connected.
     */
    private boolean cacheBound;
    /**
     * Taken from the binder in serviceConnection and cleared only in onDestroy, not on disconnect;
     * isPlayingPlaylist compares its playlist id with ours to decide whether the controls reflect
     * this list.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlaylistLoadTask playlistLoadTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * Local broadcasts stay inside the app process; all four receivers are registered on this
     * manager in onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Looked up again in updatePlayerState and in the Stopped branch of the receiver, because
     * onStop sets it to null.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The inflated body of the track info dialog (id 2), created in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll view position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved in the bundle and reapplied by a
     * posted scrollTo in onPrepareDialog; it is reset to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold what dialog 2 shows. They are written by showTrackInfo or by the
     * file-info callback, written to the bundle in onSaveInstanceState and read back in onCreate,
     * so the dialog can be redrawn after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Marks an unset request code, item index or track
    private static final int NONE = -1;

    /**
     * Used by the share actions as the argument to StationNames.getName when no track text can be
     * built.
     */
    int shareFallbackId = NONE;
    /**
     * Together with pendingItemIndex this carries a ringtone request (codes 1, 2, 3) across the
     * write-settings screen and the storage permission prompt; every path that ends or abandons
     * the chain puts both back to NONE.
     */
    private int pendingRequestCode = NONE;
    private int pendingItemIndex = NONE;
    /**
     * The item whose details are being fetched while progress dialog 3 is up. It is saved as a
     * parcelable, and onCreate treats a restored non-null value as proof that the progress dialog
     * was showing.
     */
    AudioItem pendingTrackItem;
    /**
     * The running track info task. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and set to null once results are shown.
     */
    TrackInfoTask currentTask;
    /**
     * Refreshed from PodcastPreferences every time onStart runs.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;
    /**
     * One toast is reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both colours are replaced in onCreate by applyThemeColors and again when the toolbar swatch
     * arrives; activeColor tints the play, pause, previous and next buttons and the text,
     * inactiveColor tints the shuffle and repeat indicators when off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true only after onServiceConnected, while bindRequested is true from the
     * moment bindService is called. onStop unbinds when either is set, so a bind that has not
     * connected yet is still released, and the pair keeps onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which entries onCreateContextMenu adds and onContextItemSelected obeys;
     * shareVisible keeps or removes the share action in the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Flipped by the blinker runnable on each tick to alternate the current-time label between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread at construction, so runnables posted to it from task callbacks
     * can touch dialogs and fields safely.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Uri of the last live stream whose metadata fetch returned nothing; isNewHtml compares
     * against it so that stream is not fetched again, and it is kept in the bundle under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The last text passed to setTrackTitle. Other code compares it with the no_track string to
     * decide whether a title is already shown, and it is restored from the bundle in onCreate.
     */
    private String statusText;
    /**
     * Index of a track to start playing, read from the launch intent's "AutoPlayTrack" extra on
     * first creation only; -1 means none. refreshList or onServiceConnected consumes it, whichever
     * finds both the playlist and the service ready.
     */
    private int autoPlayTrack = NONE;
    /**
     * Whether the track list comes through the playlist manager rather than straight from
     * resources; it decides loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True on a first launch that did not come from the notification; it asks refreshList or
     * onServiceConnected to start track 0 if the service is idle.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    /**
     * The refresh menu item, kept only while the options menu exists and needRefresh is set; null
     * otherwise.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh was started before the options menu existed, so onCreateOptionsMenu
     * expands the refresh action once it builds the menu.
     */
    private boolean refreshProgress;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is on screen; onPrepareDialog fills the dialog only when it is set, and
     * both closing paths in onCreateDialog clear it.
     */
    boolean showingTrackInfo;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable calls its check with this activity and
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Builds "audio_event": "Audio" is lower-cased to "audio" and "_event" is appended.
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio622132_activity_title);
    }

    /**
     * Only the MEDIA_MOUNTED state counts, so a read-only mount or a missing card makes
     * setRingtone refuse before touching any item.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * First stage of the ringtone chain for when WRITE_SETTINGS is not yet granted: the request is
     * remembered, a dialog explains it, and OK opens the system screen whose return lands in
     * onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Cancel and any other button end the chain by clearing the pending request.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri points the settings screen at this app's own entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                            // Request code 50 is the value onActivityResult checks to resume the
                            // chain.
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = NONE;
                            pendingItemIndex = NONE;
                            break;
                    }
                }

            },
            new DialogInterface.OnCancelListener()
            {
                // Dismissing the dialog by back or outside touch also abandons the request.
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = NONE;
                    pendingItemIndex = NONE;
                }
            });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code of the settings screen is not consulted; whether the user allowed
        // writing is read back through canWriteSettings.
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                // With the grant in place, the remembered request moves on to the storage
                // permission stage with the same code and row.
                if (pendingRequestCode != NONE && pendingItemIndex != NONE) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = NONE;
                pendingItemIndex = NONE;
            }
        }
        // Results for any other request code, and this one too, still reach the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener lsnr,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog dlg = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, lsnr)
            .setNegativeButton(android.R.string.cancel, lsnr)
            .setOnCancelListener(cancelListener)
            .create();
        dlg.show();
    }

    /**
     * Second stage of the ringtone chain: it needs WRITE_EXTERNAL_STORAGE. Without it the request
     * goes to the system prompt, after an explanatory dialog when the platform says a rationale
     * should be shown, and the answer arrives in onRequestPermissionsResult under the same code;
     * with it the ringtone is set at once.
     */
    private void setRingtoneWithPermission(int requestCode, final int itemIndex)
    {
        // Stored again because this is also entered straight from the context menu, where no
        // earlier stage has recorded the request.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true here after the user has denied the permission once without
            // choosing not to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode is read when OK is pressed, so it still
                                    // holds the code stored on entry.
                                    ActivityCompat.requestPermissions(Audio622132.this,
                                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = NONE;
                                    pendingItemIndex = NONE;
                                    break;
                            }
                        }

                    },
                    new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = NONE;
                            pendingItemIndex = NONE;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else {
            // Request codes map to ringtone types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3
            // to TYPE_ALARM, the same numbers used as context menu group ids.
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The chain is finished here, so the pending pair is cleared even for an unknown code.
            pendingRequestCode = NONE;
            pendingItemIndex = NONE;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the ringtone requests made in setRingtoneWithPermission; the row comes
        // from pendingItemIndex, stored before the prompt was shown.
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the prompt was interrupted, which is treated
                // like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes handed to the superclass, so no stale
        // request survives.
        pendingRequestCode = NONE;
        pendingItemIndex = NONE;
    }

    /**
     * Final stage of the ringtone chain. It refuses, with a toast, when external storage is not
     * mounted, the playlist is missing, the index is out of range, the track is a live stream, or
     * a ringtone is wanted on a device without a phone radio; otherwise SetRingtoneService
     * receives the item, the playlist folder and the type, and replies with broadcasts to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int selectedItem, int type)
    {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An out-of-range index becomes null and falls through to the "could not get selected
            // item" toast.
            AudioItem item = playlist.isValidIndex(selectedItem) ? playlist.getItem(selectedItem) : null;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                // Only TYPE_RINGTONE needs a phone radio; notification and alarm sounds are still
                // allowed on such devices.
                if (!isPhoneTypeSet() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                // AudioItem is sent as a parcelable extra, the same way it is saved in
                // onSaveInstanceState.
                intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below API 23 the permission is granted at install time, so true is returned without asking
     * the platform.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * telephony service counts as a phone.
     */
    private boolean isPhoneTypeSet()
    {
        boolean typeSet = true;
        // devices without a phone radio are not offered ringtones
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                typeSet = false;
            }
        }
        return typeSet;
    }

    /**
     * Turns a RingtoneManager type into its display name for the error toasts; any other value
     * throws, and the callers here pass only the three constants.
     */
    private String getRingtoneTypeName(int type)
    {
        int id;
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
     * Asks the playlist manager to load the playlist JSON file, passing the age limit through
     * unchanged; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * a not-loaded answer leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622132.PlaylistManager.action.LOAD",
            null,
            this,
            Audio622132_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622132_playlist.json");
        // Callers pass 0 or 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Asks the manager to write the current playlist to the same JSON file;
     * PlaylistManagerReceiver takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylistState()
    {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622132.PlaylistManager.action.SAVE",
            null,
            this,
            Audio622132_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622132_playlist.json");
        // The playlist goes through the manager's static slot rather than the intent, so it has to
        // be stored before the service starts.
        Audio622132_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager. A playlist carrying the
     * template, source, current modes and this class name is placed in the manager's static slot,
     * the resource ids of the files, titles, descriptions and types travel as extras, and the
     * result returns as PLAYLIST_EXPANDED, or as an ERROR broadcast with status ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622132.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio622132_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.templateName = "Audio622132/playlist_118";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio622132_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622132_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622132_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622132_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622132_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622132_playlist.json");
        // Asks the manager to save the expanded list to the JSON file as well, so a later load can
        // find it.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives, or until onStop hides it.
        showRefreshAction();
    }

    /**
     * The stored preference wins; loadShuffleMode returns null only when no preferences object is
     * returned, and only then do the playlist's mode, the service's mode and finally SEQUENTIAL
     * apply, in that order.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: stored preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Both modes live in one private preferences file, under the keys PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", MODE_PRIVATE);
    }

    /**
     * With nothing stored the default name "SEQUENTIAL" is parsed; a stored string that is not a
     * ShuffleMode constant name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Applies a shuffle mode to our playlist and to the service's playlist, reshuffling each when
     * the mode is SHUFFLE, then updates the indicator, stores the mode and shows the message if
     * one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Skipped when the service holds the very instance shuffled at the lines above, so
                // a shared list is not shuffled twice; with no playlist of our own the service's
                // list is always shuffled.
                if (playlist != null ? !pl.isSameInstance(playlist) : true) {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode call already reads the
                // new value.
                ed.commit();
            }
        }

        // Menu selections pass null and change the mode silently; the indicator button passes a
        // message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        // With nothing stored the default name "OFF" is parsed; an unknown stored name makes
        // valueOf throw.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Same flow as setShuffleMode, except the service takes the mode through its setter and
     * nothing is reshuffled.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tints the shuffle indicator: SEQUENTIAL gets inactiveColor, SHUFFLE gets activeColor. SRC_IN
     * keeps the drawable's shape and replaces its colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            // The default branch applies the inactive look and returns early, so the shared
            // setColorFilter after the switch is not reached for it.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon, ONE_TRACK uses the repeat-one icon, and only
     * OFF uses inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Expands the refresh action now when the menu item exists; otherwise refreshProgress is set
     * so onCreateOptionsMenu expands it later. For example, expandPlaylist called from onCreate
     * before the menu is built leaves refreshItem null, so the spinner appears as soon as the menu
     * is created.
     */
    private void showRefreshAction()
    {
        boolean delay = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            delay = false;
        }
        refreshProgress = delay;
    }

    /**
     * Collapses the spinner and clears refreshProgress, so a menu built later does not bring it
     * back.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgress = false;
    }

    /**
     * Syncs the controls with the service. When the service plays this playlist, the seek bar is
     * enabled, its maximum, position and the time labels come from the service, a progress tick is
     * scheduled while playing and a seek listener is attached; otherwise every control is reset to
     * the idle "no track" look and the rows are redrawn.
     */
    private void updatePlayerState()
    {
        // Looked up each time because onStop nulls seekBar and the view may have been recreated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is taken only when no title is cached, or the
                    // shown title is empty or "no track", so an error message written by the
                    // receiver is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position, which shows as 0 progress
                    // and "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    setTotalTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // progressUpdater re-posts itself every 1000 ms while the service keeps
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Programmatic setProgress calls arrive with fromUser false, so only drags
                        // by the user seek.
                        if (fromUser && audioService != null) {
                            boolean isPlaying = isPlayingPlaylist();
                            // A drag while the service plays a different list only moves the
                            // label; it does not seek that other list.
                            if (isPlaying) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Redrawing lets rows drop their playing markers once the service no longer plays
                // this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState still keeps the
     * latest title.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The blinker may have left the label invisible, so it is forced visible after stopping.
     */
    private void stopBlinking()
    {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast is created once and then only
     * retargeted.
     */
    private void showToast(String text)
    {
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

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with this activity and the key "material".
        return parentChecker.check(this, "material");
    }

    /**
     * Inflates the music controls, wires the buttons, restores dialog and title state from the
     * bundle, reads the auto-play request from the launch intent and decides where the playlist
     * comes from: loading through the manager, building it straight from resources, or waiting for
     * a load already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio622132_activity_title);

        // setInflatedId(View.NO_ID) lets the inflated root keep the id set in its own layout,
        // which onToolbarSwatchReady later looks up as R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            // The controls area is hidden if inflation returns no view.
            if (view == null) {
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingProgressDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingTrackItem means the progress dialog was showing, which makes the
            // playlist load below ask for age 0.
            showingProgressDialog = pendingTrackItem != null;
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
            // Restores whether a refresh spinner was waiting for the menu, whether the refresh
            // item is needed, and whether the list is expandable.
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Auto play is read only on a fresh launch; after recreation the request was already
            // consumed, so -1 is used.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from the notification returns to playback already running, so it does not start
        // track 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is not already loading, an expandable list is loaded from its JSON file
        // and a fixed list is built at once from the four resource arrays. If a load is in
        // progress, its broadcast will deliver the playlist.
        if (!Audio622132_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio622132_track_types, R.array.Audio622132_track_files);
            if (playlistExpandable) {
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; age 0 is passed when a track info
                // dialog or its progress dialog was showing before recreation.
                long maxAgeMilliSecs = showingTrackInfo || showingProgressDialog ? 0 : 1000 * 60 * 60 * 24;
                needRefresh = true;
                loadPlaylist(maxAgeMilliSecs);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.templateName = "Audio622132/playlist_118";
                Playlist.PlaylistExpander tracks = builder.fromResources(this,
                    R.array.Audio622132_track_files,
                    R.array.Audio622132_track_titles,
                    R.array.Audio622132_track_descriptions,
                    R.array.Audio622132_track_types);
                tracks.source = Playlist.Source.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.activityClassName = getClass().getName();
                // A fixed playlist needs no manager round trip, so the list is filled immediately.
                playlist = tracks.build();
                refreshList();
            }
        }
        else {
            // After recreation these flags came from the bundle; only a fresh launch computes them
            // again here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio622132_track_types, R.array.Audio622132_track_files);
                needRefresh = playlistExpandable;
            }
            // A rebuild already running keeps the spinner shown.
            if (Audio622132_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded at creation time.
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Reads the playback mode, binds the audio service, binds the cache service, registers the
     * four local receivers and refreshes the controls; each step is guarded so a repeated onStart
     * does not bind or register twice, and onStop undoes each one.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlaybackMode(this);

        // bindRequested is set before binding, so a second onStart before the connection arrives
        // does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
            // Player type 0 is the value every request from this screen sets, both in extras and
            // on audioService.playerType.
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound with its START action.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Receivers exist only between onStart and onStop; the null checks keep each one
        // registered once.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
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

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622132.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622132.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622132.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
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

        // Runs before the service connects the first time, so the controls start in the idle state
        // until onServiceConnected refreshes them.
        updatePlayerState();
    }

    /**
     * A swatch colour of -1 leaves the controls' background unchanged; the text colour is passed
     * on, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    /**
     * Picks activeColor from the argument or, when given -1, from the toolbar theme's control
     * colour, derives inactiveColor from it through the theme, and tints the controls. Playback
     * buttons and text get the active colour, and the shuffle and repeat indicators get the
     * inactive one until updateShuffleIcon and updateRepeatIcon set their real state.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1) {
            int theme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute is not set, in which case activeColor keeps its
            // previous value.
            if (theme != 0) {
                color = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, theme));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }
        // Without a toolbar theme the inactive colour equals the active one.
        inactiveColor = activeColor;

        int theme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, theme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels an outstanding info task and drops the item and service references before the
     * activity goes away; the blinker is stopped so it does not run on after the activity is gone.
     */
    @Override
    public void onDestroy()
    {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes control clicks by view id; a click with no view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Our playlist is handed to the service before the play intent, so the service
                // plays this list from its current index, or from 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this list, the service moves to the previous track; otherwise
            // only the list's cursor moves and the rows are redrawn, without starting playback.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceTrigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes, so any mode other than SEQUENTIAL turns shuffle off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // message.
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

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The group id of each entry encodes the action and the item id encodes the row position,
     * which is how onContextItemSelected recovers both. Entries are added only for a valid row,
     * and the info entry only when the row's item exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in setRingtone.
            if (ringtoneAllowed && isPhoneTypeSet()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if  (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row back from the item id and the action from the group id. For example, choosing
     * the notification sound on row 4 on API 23 or later without write-settings access calls
     * requestWriteSettingsPermission(2, 4); after the settings screen, onActivityResult calls
     * setRingtoneWithPermission(2, 4), which ends in setRingtone(4, TYPE_NOTIFICATION) once
     * storage access is granted.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        // An item id of NONE carries no row, so such items go to the superclass.
        if (position != NONE) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                // describeTrack returns an empty string when the item has neither
                                // a title nor a uri, and then the station name fallback is used.
                                String titleText = describeTrack(item2);
                                if (titleText.length() == 0) {
                                    titleText = getString(R.string.listening_to, StationNames.getName(this, shareFallbackId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, titleText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // The item is stored first because onPrepareDialog for dialog 3 reads
                // pendingTrackItem to start the info fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            pendingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the selected row.
                case 14:
                case 15:
                    {
                        playTrack(position);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                // Queues a download for cacheable, non-live tracks: through the bound service when
                // available, otherwise through a DOWNLOAD intent that starts the cache service
                // with AUTOPLAY false.
                case 12:
                    {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.queueDownload(track.uri);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Download then play: a PLAY intent for AudioService carrying the row index,
                // player type, playlist id, manager prefix, title and a pending reload intent is
                // wrapped in a PendingIntent and given to the cache service, to be fired once the
                // download is done.
                case 11:
                    {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next, because PendingIntents that differ only in
                                // extras match one another and would share extras if the code were
                                // reused.
                                int requestCode = RequestCodes.next();
                                Playlist pl = playlist;
                                String title = track.title;
                                Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                                if (pl != null) {
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", pl.id);
                                }
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622132_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                                }
                                // Lets the audio service ask the manager to reload this playlist's
                                // JSON file.
                                Intent loadIntent = Audio622132_PlaylistManager.createLoadIntent(this, "Audio622132_playlist.json");
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);
                                if (pi != null) {
                                    if (cacheService != null) {
                                        cacheService.download(track.uri, false, true, pi);
                                    }
                                    else {
                                        intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", track.uri);
                                        intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", pi);
                                        startService(intent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the choice does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Deletes the cached copy, through the bound service or a DELETE intent when the
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Pause and stop (groups 16 and 17) act only when the row is the current track of
                // the list the service plays; auto resume is turned off first.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isSame = playlist.hasSameId(audioService.getPlaylist());
                        if (isSame && playlist.isCurrent(position))
                        {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isSame = playlist.hasSameId(audioService.getPlaylist());
                        if (isSame && playlist.isCurrent(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Restart from the beginning: the current track of the playing list seeks to 0 and
                // its stored position is reset, while any other row only has its stored position
                // reset, which needs the cache service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isSame = playlist.hasSameId(audioService.getPlaylist());
                        boolean refresh = false;
                        if (isSame && playlist.isCurrent(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        // Every recognised group counts as handled, even when its conditions stopped it from doing
        // anything.
        return true;
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves our cursor to the row, then, when the adapter has an item there and the service
     * exists, hands our playlist to the service and starts PLAY at that index. trackTitleView is
     * cleared so updatePlayerState takes the new title, and an unbound service is bound with the
     * same intent.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            // The cast relies on refreshList installing a PlaylistAdapter.
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // bindRequested is set first so onStart and onStop see the pending bind.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerState();
            }
        }
    }

    /**
     * Shows the share action as an icon or removes it, and keeps the refresh item only when
     * needRefresh is set. A refresh requested before the menu existed gets its spinner here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item = null;
        if (shareVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs before the menu is shown each time, so the checked submenu entries follow mode changes
     * made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Share prefers the service's now-playing text plus the uri of a
     * remote item, falls back to describing our playlist's current item, and then to the station
     * name. The shuffle entries leave handled false, so the superclass is also called for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // A title equal to the "no track" text is treated as no title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item2.uri;
                    }
                }
                else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != NONE) {
                            text = describeTrack(playlist.getCurrentItem());
                        }
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, shareFallbackId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Repeat entries need a playlist; without one they fall through to the superclass.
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
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
            {
                // The scroll position is saved before the rebuild so restoreListPosition in
                // refreshList scrolls back to it.
                saveListPosition();
                expandPlaylist();
                handled = true;
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds share text from an item: the title plus, in brackets, whichever of album, artist and
     * year are present, joined by commas, and the uri for remote items. For example title "Song",
     * no album, artist "Band", year "1999" gives "Song (Band, 1999)"; with no title the uri alone
     * is used.
     */
    private String describeTrack(AudioItem item)
    {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // A non-empty result goes through listening_to, and a null item gives "".
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Installs or updates the adapter, attaches the cache service, starts a cache sync and
     * restores the scroll position, then handles a pending auto play. A requested track wins over
     * the first-launch track 0, and either plays only if the service is stopped or paused on
     * another list; without a service both flags stay set for onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio622132));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        startCacheSync();
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed whether or not it played, so it cannot fire twice.
                autoPlayTrack = -1;
            }
            else {
                if (autoPlayPending) {
                    boolean isSame = playlist.hasSameId(audioService.getPlaylist());
                    if (audioService.isStopped() ||(audioService.isPaused() && !isSame)) {
                        playTrack(0);
                    }
                }
                else {
                    // autoPlayPending is already false on this path, so nothing is left to clear.
                    return;
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * getPreferences is this activity's own file; "listIndex" defaults to 0, which scrolls to the
     * top.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's player state name and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Returns false for a null uri or for the uri whose last fetch failed. For example with
     * lastBadHtml "X", asking for "X" returns false and the dialog opens with empty metadata
     * instead of fetching again.
     */
    private boolean isNewHtml(String html)
    {
        boolean isNew = false;
        if (html != null) {
            isNew = !html.equals(lastBadHtml);
        }
        return isNew;
    }

    /**
     * Compares playlist ids, so two different instances with the same id still count as playing
     * this playlist.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saved on every pause so a later refreshList or recreation can restore the scroll
        // position.
        saveListPosition();
        configChanging = false;
    }

    /**
     * For an expandable list returning from the background, the manager's stored status decides
     * what happens: EXPANDED rebuilds the list and SAVED reloads the file with a one-day age
     * limit; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio622132_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAgeMilliSecs);
            }
        }
    }

    /**
     * The keys must match those read in onCreate, including the spelling "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read only while dialog 2 is showing; otherwise the last stored
        // value is written.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache sync, unbinds both services, unregisters the four receivers, forgets the cached
     * views and hides the refresh spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio622132_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that was requested but has not connected yet.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Forgotten so they are looked up again after the next onStart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing and the service
     * plays this playlist. For example, with the service playing another playlist, play is shown
     * even though audio is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean show = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, hiding the heading, divider and text of each
     * empty section. Dialog 3 starts fetching details for pendingTrackItem; after recreation the
     * restored progress dialog is prepared again with the restored item, which restarts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    }
                    else {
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
                break;
            case 3:
            {
                // A live stream goes to a metadata task unless its uri already failed; any other
                // track is read from the opened asset or through a stream task. Results are posted
                // to the main handler, which removes dialog 3 and shows dialog 2.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoListener listener = new TrackInfoListener()
                            {
                                public void onTrackInfoUpdated(StreamMetadata trackInfo)
                                {
                                    showTrackInfo(item, trackInfo);
                                }

                            };
                            // The task is kept in currentTask so cancelling the progress dialog or
                            // destroying the activity can stop it.
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            currentTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            // A stream that failed before is shown at once with empty metadata,
                            // without a network request.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;
                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            public void onTrackInfoUpdated(final StreamMetadata trackInfo)
                            {
                                final StreamMetadata parser = trackInfo;
                                if (handler != null) {
                                    handler.post(new Runnable()
                                    {
                                        public void run() {
                                            // Runs on the main thread: the progress dialog is
                                            // removed and the fetch state cleared before the info
                                            // dialog is filled.
                                            removeDialog(3);
                                            currentTask = null;
                                            pendingTrackItem = null;
                                            if (parser != null) {
                                                // StreamMetadata carries the file's one artist
                                                // tag, read for both.
                                                String artist = parser.artist;
                                                if (artist == null || artist.length() == 0) {
                                                    artist = parser.artist;
                                                }
                                                // A file without a title tag keeps the playlist's
                                                // title.
                                                trackInfoTitle = (parser.title != null && parser.title.length() > 0)
                                                    ? parser.title : item.title;
                                                trackInfoAlbum = parser.album;
                                                trackInfoArtist = artist;
                                                trackInfoYear = parser.year;
                                                // Tracks that are not live streams have no stream
                                                // status, so that section is hidden.
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;

                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        // Asset names are relative to the playlist folder. For example uri
                        // "intro.mp3" in folder "music" opens "music/intro.mp3"; a null or empty
                        // folder leaves the name unchanged.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            currentTask = task;
                            try {
                                String assetName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                AssetManager manager = getAssets();
                                // openFd throws IOException for a missing asset or one stored
                                // compressed.
                                AssetFileDescriptor fd = manager.openFd(assetName);

                                task.execute(fd);
                            }
                            catch (IOException e) {
                                // On failure the fetch state is cleared and only the progress
                                // dialog is removed; no info dialog appears.
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            currentTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no item to fetch, the progress dialog is removed on the next
                    // main-thread turn.
                    if (handler != null) {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Shows live stream details. The runnable is posted to the main handler, so this can be called
     * from a task callback on any thread; it removes the progress dialog, fills the trackInfo
     * fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo)
    {
        pendingTrackItem = null;
        currentTask = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);

                    String shoutcast;

                    // A null result or the empty() value counts as no data, leaving only the
                    // item's title and an empty status section.
                    if (trackInfo == null || trackInfo == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    else {
                        // The platform line separator joins the parts. For example item title
                        // "Radio" and song "Tune" give "Radio", two line breaks, then "Tune".
                        shoutcast = System.getProperty("line.separator");
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0
                            ? item.title + shoutcast + shoutcast + trackInfo.getSongTitle()
                            : item.title;
                        // A non-zero status reads as online; the lines after it list current and
                        // unique listeners, peak, maximum and bitrate.
                        shoutcast = getString(trackInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) +
                            shoutcast + getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners,
                            trackInfo.uniqueListeners) +
                            shoutcast + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                            shoutcast + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                            shoutcast + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // Only a live stream that returned nothing is recorded, so the next request
                    // for that uri skips the network.
                    if (item.trackType.isLiveStream() && (trackInfo == null || trackInfo == StreamMetadata.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog;
     * pressing OK or cancelling clears showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog whose cancel stops the running task.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            showingTrackInfo = false;
                        }

                    })
                        // handle cancel the same way
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }

                        }
                    )
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the task and removes the dialog, so the next request
                        // creates a new one.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Each tick flips the current-time label between visible and invisible; the blinker is started
     * when playback of this list is paused and stopped by stopBlinking.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {

        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service and re-posts itself every 1000 ms
     * while the service is playing; it stops when playback stops or when seekBar or audioService
     * is null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives the audio service from its binder, refreshes the controls, then reconciles
     * playlists: an empty service gets ours, and a service holding a list with our id makes us
     * adopt its instance so both share one cursor and state. Pending auto play is then handled and
     * the mode indicators are redrawn.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // get() may yield null, so the code after this checks audioService before using it.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlayerState();

            if (audioService != null) {
                // Paused playback of this list starts the time label blinking at once.
                if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, is given ours.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                    }
                    else {
                        if (playlist.hasSameId(servicePlaylist)) {
                            // The service's instance replaces ours, so cursor and state changes
                            // the service makes show in the list.
                            playlist = servicePlaylist;
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // As in refreshList, autoplay needs the service to be stopped or paused on
                    // another list. Both flags are cleared so refreshList does not start the
                    // track again.
                    boolean canAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay)
                            playTrack(autoPlayTrack);
                        autoPlayTrack = NONE;
                        autoPlayPending = false;
                    }
                    else {
                        if (autoPlayPending) {
                            if (canAutoPlay)
                                playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }
            }

            // Redrawn here because the service's modes become a fallback once it is connected.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, points it at the shared cache file, merges this screen's own
     * cache file into it, gives it to the adapter and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio622132_cache.dat");
            // The rows show the tracks' cache state.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The bound service is gone, so its reference is dropped.
            cacheService = null;
            playlistLoadTask = null;
        }
    };


    /**
     * Updates the controls from audio service broadcasts, but only while the service plays this
     * playlist. Stopped resets the controls, Preparing shows the title and the pause button,
     * Playing runs a full refresh, and Paused shows play and starts blinking; any state change
     * then redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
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
                        // On stop the title is blanked, unless it already reads "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        {
                            updatePlayerState();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                        }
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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                // Position updates move the seek bar and label only when the seek bar is known.
                if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else {
                    if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes "no track"; while the service is stopped, new text is
                        // blanked whenever a real title is already shown.
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.no_track);
                        }
                        else {
                            if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                        setTrackTitle(text);
                    }
                    else {
                        // TRACK_CHANGED is left alone; an ERROR broadcast with a message puts the
                        // message in the title slot.
                        if (!"com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)
                            && "com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                            String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                            if (errorMessage != null) {
                                setTrackTitle(errorMessage);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Listens for cache status, download, delete and load broadcasts; registered in onStart and
     * removed in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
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
     * Created and registered in onStart, and unregistered and set to null in onStop.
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
        // The task reads the activity's fields directly, including playlist, cacheService and
        // audioService.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Handles manager replies. LOADED adopts the manager's playlist, reapplies the stored modes,
     * syncs the service, refreshes the list, saves and updates the controls; NOT_LOADED falls back
     * to a rebuild; EXPANDED does the same as LOADED without saving or updating the controls, then
     * hides the spinner; an ERROR with status ERROR_EXPANDING hides the spinner too.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before our playlist is replaced: the service gets the new list only if
                // it had none or held one with the old list's id, so a different list it is
                // playing is left alone.
                boolean refreshServicePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().hasSameId(playlist));

                // Modes are read before the swap because getShuffleMode and getRepeatMode fall
                // back to the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio622132_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylistIfSame(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The merged result is written back to the JSON file.
                    savePlaylistState();
                    if (refreshServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlayerState();

                    if (audioService != null) {
                        if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev731714.app796868.Audio622132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev731714.app796868.Audio622132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean refreshServicePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().hasSameId(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio622132_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylistIfSame(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (refreshServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev731714.app796868.Audio622132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev731714.app796868.Audio622132.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText hides the field of the same name; the title is not touched
                // here.
                String statusText = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
     * Hands dest to the service while keeping the service's place. When the service's list differs
     * in content but shares dest's id, its current track is found in dest by index, by item, or by
     * uri, and dest takes that index and the service's playback state. A service list with another
     * id is left untouched, and a service with no list simply receives dest.
     */
    private void updatePlaylistIfSame(Playlist dest)
    {
        if (audioService != null) {
            if (dest != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.verify();
                    if (!servicePlaylist.isEqualTo(playlist)) {
                        if (!servicePlaylist.hasSameId(dest)) {
                            return;
                        }
                        int selectedIndex = servicePlaylist.getCurrentIndex();
                        // The service's index is trusted only if its item there is the item now
                        // playing. For example, after a reorder index 3 may hold another track;
                        // the playing item is then looked up in dest by equality and then by uri,
                        // and NONE leaves dest's index unchanged.
                        if (selectedIndex == NONE || !AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                selectedIndex = dest.indexOf(item);
                                if (selectedIndex == NONE) {
                                    selectedIndex = dest.indexOfUri(item.uri);
                                }
                            }
                            else {
                                selectedIndex = NONE;
                            }
                        }
                        if (dest.isValidIndex(selectedIndex)) {
                            dest.setCurrentIndex(selectedIndex);
                        }
                    }
                    dest.playerState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(dest);
                audioService.playerType = 0;
            }
        }
    }

    /**
     * Runs in the background to reconcile cache records for every track with the files on disk and
     * with what the service is playing, returning whether any record changed; onPostExecute then
     * redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio622132 activity;

        @Override
        protected Boolean doInBackground(Object... params)
        {
            boolean changed = false;
            // The playlist reference is read once, so a swap during the run does not change which
            // list is walked.
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean allowStorageAccess = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloaderEnabled();

                boolean servicePlaying = false;
                AudioItem serviceItem = AudioItem.empty();
                AudioService playerService = activity.audioService;
                if (playerService != null) {
                    // The service's current item is compared only when it plays a list with our
                    // id; otherwise serviceItem stays the empty item and no row matches.
                    servicePlaying = currentPlaylist.hasSameId(playerService.getPlaylist());
                    if (servicePlaying) {
                        serviceItem = playerService.getCurrentItem();
                    }
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isServiceItem = item.isSameTrack(serviceItem);
                            // is there already a cache entry for this track?
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A record marked downloaded whose file is gone loses its
                                // completed flag. With storage access disabled, fileExists is
                                // false, so every such record is cleared.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = allowStorageAccess &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                    if (!fileExists) {
                                        // the cached file is gone, clear the pin
                                        activity.cacheService.setCompleted(url, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // A record not flagged downloaded but in DOWNLOADED state is
                                    // set completed when its file exists and reset to NONE when it
                                    // does not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = allowStorageAccess &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                        if (fileExists) {
                                            activity.cacheService.setCompleted(url, true);
                                        }
                                        else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With the downloader enabled, QUEUED records of cacheable,
                                // non-live tracks are queued again.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // queue it unless it is a live stream
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!servicePlaying || !isServiceItem)) {
                                    activity.cacheService.setStatus(url,
                                        CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING, depending on
                            // isStreaming, while playing, and PAUSED while paused; this runs even
                            // for tracks without a cache record.
                            if (servicePlaying) {
                                if (isServiceItem) {
                                    if (playerService.isPlaying()) {
                                        activity.cacheService.setStatus(url, playerService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                    else if (playerService.isPaused()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run; no playback states are
                    // touched.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                boolean isDirty = false;
                                if (cacheItem.downloaded) {
                                    boolean fileExists = allowStorageAccess &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setCompleted(url, false);
                                        isDirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = allowStorageAccess &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                    if (fileExists) {
                                        activity.cacheService.setCompleted(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    isDirty = true;
                                }
                                if (isDirty) {
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // A task cancelled after finishing its work leaves the rows as they are.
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
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService between onStart and
     * onStop; neither action changes anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
