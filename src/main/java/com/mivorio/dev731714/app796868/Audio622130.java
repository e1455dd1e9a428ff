/*
 * Drives a playlist screen for audio tracks. It builds or loads a playlist, shows it in a
 * RecyclerView, and controls a bound AudioService through intents, while a bound AudioCacheService
 * tracks downloaded copies of tracks. Buttons, menus and context menus lead to startService calls
 * on the player, cache, ringtone and playlist-manager services; results come back as local
 * broadcasts to the inner receivers, which update the shared fields playlist, audioService and
 * cacheService and redraw the views. onStart binds both services and registers the receivers, and
 * onStop may save the playlist and then unbinds and unregisters them, so code that uses a service
 * must cope with it being null. Track info is fetched through managed dialog 3, a progress
 * spinner, whose result is shown in dialog 2; setting a ringtone, notification or alarm sound
 * passes through the write-settings and storage permission steps before SetRingtoneService is
 * started.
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
import android.text.format.DateUtils;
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
 * Besides View clicks, the activity receives row clicks and row context menu requests from
 * PlaylistAdapter; refreshPlaylistView passes the activity itself to the adapter's constructor for
 * these callbacks.
 */
public class Audio622130 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request codes for the storage permission. Each also selects the RingtoneManager sound type
     * that setSoundWithPermission and onRequestPermissionsResult apply once the permission is
     * granted, so the code that asked and the sound type are one value.
     */
    private static final int MY_PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int MY_PERMISSIONS_REQUEST_ALARM = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsThenSet;
     * onActivityResult matches on it to resume the pending sound request when the user comes back.
     */
    private static final int REQ_CODE_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int SET_AS_RINGTONE = 1;
    private static final int SET_AS_NOTIFICATION = 2;
    private static final int SET_AS_ALARM = 3;
    /**
     * onCreateContextMenu adds entries with these values as group ids and the row position as item
     * id; onContextItemSelected switches on the group and reads the position back from the item
     * id, so the numbers only need to be distinct from each other.
     */
    private static final int MENU_SHARE = 4;
    private static final int MANAGE_TRACK_INFO = 6;
    private static final int CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int CACHE_RESUME_DOWNLOAD = 12;
    private static final int CACHE_ABORT_DOWNLOAD = 13;
    private static final int CM_PLAY = 14;
    private static final int CM_EDIT = 15;
    private static final int CM_PAUSE = 16;
    private static final int CM_STOP = 17;
    private static final int CM_RESTART = 18;
    private static final int CACHE_DELETE_FILE = 19;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it about this activity with the name
     * "material".
     */
    private static ParentChecker themeChecker = new ParentChecker();

    /**
     * Passed to StationNames.getName to build the fallback share text when no description can be
     * built from a track; it is -1 as initialised here.
     */
    int contentType = -1;

    private int toolbarColor;
    private String statusText;

    /**
     * Pending sound request, -1 meaning none. permissionRequestCode picks ringtone, notification
     * or alarm; pendingSoundType, despite its name, holds the playlist position of the chosen
     * track, because onContextItemSelected passes its item id there and setAsSound reads it as a
     * position. Every path that ends or drops a request resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.getPlaybackMode.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Created on first use by showToast and then reused, so each later message goes through the
     * same Toast instance.
     */
    private Toast toast = null;

    /**
     * Tint for active controls and for inactive indicators. applyThemeColors recomputes both; when
     * it is given no swatch and no toolbar theme resolves, primaryColor keeps its previous value
     * and secondaryColor copies it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only if neither is set, and onStop unbinds if either is, so a bind
     * still pending at onStop is released too.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's instance that
     * has the same id, after which the activity and the service share one object.
     */
    private Playlist playlist;
    private PlaylistLoadTask dbHelper;
    private AudioService audioService;
    /**
     * Set from the return value of bindService in onStart, so it is already true while the
     * connection is pending and before cacheService is assigned.
     */
    private boolean cacheServiceBound = false;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled by onPrepareDialog;
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * The fetch started by onPrepareDialog for dialog 3; cancelled when the spinner is cancelled
     * and in onDestroy, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info dialog 3 is fetching. It is saved across recreation, and a restored value
     * makes onCreate request the playlist with a zero max age.
     */
    AudioItem pendingAudioItem;

    /**
     * True while dialog 2 should be showing; its OK button and cancel clear it. onPrepareDialog
     * fills the views only when it is set, and onSaveInstanceState saves the scroll offset only
     * then.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of dialog 2, reset to 0 for each new result, saved on recreation and
     * reapplied after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Text shown by dialog 2, written by setTrackInfoFields and stored in the saved state so a
     * recreated dialog shows the same values without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Uri of a live stream whose info came back null or empty, or the string handed to
     * onTrackInfoError. isNewHtml returns false for it, so reopening the info for that stream
     * shows empty info at once instead of fetching again.
     */
    volatile String lastBadHtml;

    /**
     * playlistExpandable is true when Playlist.isExpandable says the resource arrays need the
     * playlist manager to build and store the list; it decides whether onStop saves and onRestart
     * reloads. startProgressWhenReady records a spinner request made before the options menu
     * existed, and needRefresh keeps the refresh item in that menu.
     */
    private boolean playlistExpandable;
    private boolean startProgressWhenReady;
    private boolean needRefresh;

    private MenuItem refreshMenuItem;

    protected RecyclerView playlistView;
    /**
     * Created in onCreate. saveListState stores its first fully visible position and
     * restoreListPosition scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Switches for the share and set-sound entries. They are checked both when the context menu is
     * built and again when an entry is chosen, and shareMenuEnabled decides whether the toolbar
     * share action is kept.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;

    private boolean configChanging;
    /**
     * Autoplay requests. autoPlayTrackIndex comes from the AutoPlayTrack extra on a fresh start,
     * and autoPlayOnStart is set on a fresh start not opened from a notification. Whichever of
     * onServiceConnected and refreshPlaylistView first finds both a playlist and a service tries
     * them and clears them, so autoplay is attempted at most once.
     */
    private boolean autoPlayOnStart;

    /**
     * Display rotation read in onCreate, -1 if no display was returned.
     */
    private int displayRotation = -1;
    private int autoPlayTrackIndex = -1;

    /**
     * Looked up lazily by the helpers that use them. onStop clears titleView and seekBar, and
     * playTrack clears titleView, which forces a fresh findViewById on the next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private SeekBar seekBar;

    /**
     * Visibility the next blinker tick applies to the current time; each tick flips it.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * used to move dialog changes out of the track-info callbacks.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the
     * service's and then carries out any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service whose get() can give null, which is
            // why the steps below test audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed before the playlist handoff so the seekbar, title and
            // buttons reflect what the service is already doing.
            refreshPlaybackUi();
            // stopProgressBlinker calls start() on progressBlinker, so a service found paused on
            // this playlist makes the current time begin to flash.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopProgressBlinker();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist with this id replaces the activity's so both share one
                // instance and the adapter shows it. A missing or empty one is replaced by the
                // activity's playlist. A non-empty one with another id is left untouched, so
                // another screen's playback continues.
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
                // Autoplay may start only when the service is stopped, or paused on a different
                // playlist. For example, a service paused on this same playlist gives false, so
                // the paused track here is not restarted; one paused on another list gives true.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                // An explicit track index takes precedence over starting at track 0. Both flags
                // are cleared whether or not playback started, so a later reconnect does not try
                // again.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            // The indicators show the stored modes, because getShuffleMode and getRepeatMode read
            // preferences before the playlist or the service.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Once it arrives the adapter can show each row's cache state
     * and a sync pass reconciles the cache records with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio622130_cache.dat");
            // The rows show the tracks' cache state.
            if (playlistView != null && playlistView.getAdapter() != null) {
                ((PlaylistAdapter) playlistView.getAdapter()).setCacheService(cacheService);
            }
            // startCacheSync runs after the two file calls above, so the sync pass sees whatever
            // state they leave in the service.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With cacheService null, the cache actions in onContextItemSelected fall back to
            // starting AudioCacheService with intents, and CacheSyncTask finds no service and
            // changes nothing.
            cacheService = null;
            dbHelper = null;
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick shows or hides the view and flips the flag, so two ticks make one
                // on-off blink; the interval belongs to BlinkTimer.
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second, moving the seekbar and current time. It reposts itself only
     * while isPlaying is true, so pausing or stopping ends the loop and refreshPlaybackUi starts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the seekbar still receives it while
                    // the time text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * This builds the share text. For example, title Song, artist Band, year 2001 and no album give
     * Song (Band, 2001). Items that show their uri get it appended after a space. Without a title
     * only the uri is used. A non-empty result is wrapped in the listening_to string, and an empty
     * one is returned as "".
     */
    private String describeItem(AudioItem item) {
        String desc = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // More examples of the branches: title Song with only year 1999 gives Song (1999);
                // title Song with album Live and year 1999 but no artist gives Song (Live, 1999);
                // artist, album and year all set give Song (Band, Live, 1999).
                if (hasArtist || hasAlbum || hasYear) {
                    desc = title + " (";
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) {
                            desc += ", " + album;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasAlbum) {
                        desc += album;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                } else {
                    desc = title;
                }
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                // With no title, a non-empty uri becomes the whole description whether or not the
                // item is remote; a null or empty uri leaves it empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
    }

    /**
     * Stores the request in the two pending fields, then either asks for the storage permission
     * or, when it is already granted, sets the sound at once and clears them. requestCode must be
     * one of the MY_PERMISSIONS_REQUEST codes; any other value on the granted path does nothing
     * but clear the fields.
     */
    private void setSoundWithPermission(int requestCode, int soundType) {
        permissionRequestCode = requestCode;
        pendingSoundType = soundType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a dialog explains first; its OK
            // button requests the permission with the stored code, and Cancel or dismissing the
            // dialog drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio622130.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            // Falls through to default, so Cancel clears the pending fields
                            // exactly like any other button.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // We didn't get permission. Bummer.
                            default:
                                permissionRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
            } else {
                // The answer arrives in onRequestPermissionsResult, which passes pendingSoundType
                // on as the playlist position and then clears both fields.
                ActivityCompat.requestPermissions(Audio622130.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted: permissionRequestCode selects the RingtoneManager type, and
            // pendingSoundType is passed to setAsSound as the playlist position.
            switch (requestCode) {
                case MY_PERMISSIONS_REQUEST_RINGTONE:
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MY_PERMISSIONS_REQUEST_NOTIFICATION:
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                case MY_PERMISSIONS_REQUEST_ALARM:
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, passing the max age
     * through. The result comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the activity expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622130.PlaylistManager.action.LOAD", null, this, Audio622130_PlaylistManager.class);
        String filename = "Audio622130_playlist.json";
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Writes the trackInfo fields that dialog 2 displays. For a live stream with info the title
     * becomes the item title, a blank line and the song title, and the stream block lists status,
     * current and unique listeners, peak, maximum and bitrate on five lines; otherwise the title
     * is the item's and the stream block is empty. The description always comes from the item.
     */
    private void setTrackInfoFields(AudioItem audioItem, StreamMetadata trackInfo) {
        String shoutcastText;
        // TrackInfo2.empty() is compared by reference and treated like null, so only the item's
        // own title is shown. Only a live stream's info gives the stream lines.
        boolean hasInfo = trackInfo != null && trackInfo != StreamMetadata.empty();
        if (hasInfo && audioItem.trackType.isLiveStream()) {
            String lineSeparator = System.getProperty("line.separator");
            // An empty song title leaves the item title alone, so a stream reporting no current
            // song shows no blank lines.
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
                    : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online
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
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year come from a file's tags; blank ones are hidden by onPrepareDialog.
        trackInfoArtist = hasInfo ? trackInfo.artist : "";
        trackInfoAlbum = hasInfo ? trackInfo.album : "";
        trackInfoYear = hasInfo ? trackInfo.year : "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the pending fetch state at once, then posts the dialog swap to uiHandler so it runs
     * on the main thread whichever thread the listener called from. The posted work removes
     * spinner 3, fills the fields, resets the scroll to the top and shows dialog 2, whose
     * onPrepareDialog then fills the views.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata trackInfo) {
        trackInfoTask = null;
        pendingAudioItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfoFields(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button. SHUFFLE keeps the current icon and uses primaryColor; SEQUENTIAL
     * and any other value set the plain shuffle icon with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            int selectedColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    selectedColor = secondaryColor;
                    break;
                case SHUFFLE:
                    selectedColor = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, redraws the indicator,
     * persists the mode under PLAYLIST_MODE as the enum name, and shows a toast only for a
     * non-empty message, so the options menu, which passes null, changes modes silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When both references are the same object it was already shuffled above and is
                // not shuffled a second time; a separate service copy, or a service playlist with
                // no activity playlist, is shuffled here.
                if ((playlist != null && !servicePlaylist.isSameInstance(playlist))
                        || playlist == null) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after reads the new
                // value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Picks the repeat icon: ONE_TRACK shows the single-repeat icon and ALL_TRACKS the plain
     * repeat icon, both ending in primaryColor, while OFF shows the plain icon in secondaryColor.
     * For these three modes the filter applied after the switch decides the final tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int selectedColor = primaryColor;

            switch (repeatMode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    selectedColor = secondaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service and to the activity's playlist, redraws the icon and stores
     * the mode under REPEAT_MODE, which getRepeatMode reads back before any other source.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows a two-button alert; the click listener receives which button was pressed, while a back
     * press or a touch outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both dialog buttons share the click listener
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the pause button only when playing is true and the service is on this playlist, and
     * the play button otherwise. For example, a service playing a different playlist leaves the
     * play button visible on this screen.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean forCurrentPlaylist = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (forCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (forCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves a cache record's file name inside the service's cache directory; false when the
     * service is unbound or the name is null or empty.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getCacheDirectory(), uri).exists();
    }

    /**
     * True for any non-null uri other than lastBadHtml, so a stream whose info already came back
     * empty is not fetched again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Used when canWriteSettings is false. Stores the pending request and, on OK, opens the system
     * screen that grants this package write access to system settings; onActivityResult continues
     * through setSoundWithPermission only if access was granted, and any other button or
     * cancelling drops the request.
     */
    private void requestWriteSettingsThenSet(int requestCode, final int soundType) {
        permissionRequestCode = requestCode;
        pendingSoundType = soundType;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                        startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // throw out the request
                        permissionRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // throw out the request
                permissionRequestCode = -1;
                pendingSoundType = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the current track if it is the same playlist
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // A service playlist that differs and has another id stops the handoff here,
                // leaving the service's playback alone. With the same id, the track the service is
                // playing is carried over as newPlaylist's current index.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used only if its item is the one the service is
                    // playing. Otherwise the playing item is looked up in newPlaylist by item,
                    // then by uri; -1 means it was not found or nothing is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new playlist reports what the service is
                // doing; with no service playlist the new one is handed over without it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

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
     * A swatchColor of -1 means no swatch, and primaryColor is then taken from the toolbar theme's
     * control color when that attribute resolves. secondaryColor is an inactive shade derived from
     * primaryColor under the same theme, or primaryColor itself when no theme resolves. Play,
     * pause, previous, next, title and both times get primaryColor; the shuffle and repeat
     * indicators get secondaryColor until their update methods retint them.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, toolbarThemeId));
            }
        } else {
            primaryColor = swatchColor;
        }

        secondaryColor = primaryColor;

        int toolbarThemeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, toolbarThemeId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * itemId is a playlist position. The checks run in order: external storage mounted, a playlist
     * present, a valid position, not a live stream, and telephony when the type is ringtone; each
     * failure shows a long toast and stops. On success SetRingtoneService receives the item, the
     * playlist folder and the type and reports back with the broadcasts SetRingtoneReceiver
     * listens for.
     */
    private void setAsSound(int itemId, int soundType) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes index current, then asks the service to play it. Nothing is sent when the adapter has
     * no item at that index or no service reference is held, but the change of current index
     * remains.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

        if (audioItem != null) {
            if (audioService != null) {
                // The playlist is handed over before the play intent so TRACK_INDEX refers to this
                // list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
                startService(intent);
                // Cleared so the next setTrackTitle looks the title view up again.
                titleView = null;
                // Without a completed connection, binding with the play intent leads to
                // onServiceConnected, which refreshes the controls; with one, they are refreshed
                // now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts; every caller in this
     * class passes one of them, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int typeId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(typeId);
    }

    /**
     * statusText keeps the last title so it survives recreation and can be compared with the
     * no_track string by refreshPlaybackUi and the receiver.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    /**
     * Gives the playlist manager a template playlist with the current modes, then asks it to
     * expand the four track resource arrays into that template and save the result under the
     * playlist file name. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives, or until onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622130.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622130_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.templateName = "Audio622130/playlist_116";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The manager picks the template up through this static setter, so it must be set before
        // startService delivers the intent.
        Audio622130_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622130_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622130_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622130_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622130_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622130_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * Binds the playlist to the RecyclerView, creating the adapter on the first call and swapping
     * its playlist afterwards, then attaches the cache service, starts a cache sync and restores
     * the saved scroll position. The autoplay block repeats the one in onServiceConnected because
     * either the playlist or the service can arrive first.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) return;

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622130));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        ((PlaylistAdapter) playlistView.getAdapter()).setCacheService(cacheService);
        startCacheSync();
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist());

                // Autoplay starts a track only when the service is stopped, or is paused on
                // another playlist, so an active player is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // No explicit index and no start autoplay pending: return before clearing
                // anything.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Shared preferences file, opened by name, that holds the shuffle and repeat modes; it is
     * separate from the per-activity getPreferences file used for the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. The playlist's mode, then the service's, then OFF are used only
     * when loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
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

    /**
     * Returns OFF when nothing is stored; valueOf throws IllegalArgumentException if the stored
     * string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Same scheme as loadRepeatMode, defaulting to SEQUENTIAL for the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the row saved by saveListState, or to the top when nothing is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, plus the playlist's
     * player state and current index, in this activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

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

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Compares playlist ids rather than instances, so a reloaded copy of the same playlist still
     * counts as the one being played.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Below Android M there is no per-app grant for writing system settings, so the answer is true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Treats a missing TelephonyManager as telephony present; false only when the phone type is
     * PHONE_TYPE_NONE. Used to hide the ringtone entry and to refuse ringtones.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Calls start() on the blinker, so the current time begins to flash; the callers use it for
     * the paused state.
     */
    private void stopProgressBlinker() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it once the item is found.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a spinner asked for before the menu existed is not
     * started later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player controls from the service. When the service is on this playlist, the
     * seekbar is enabled, gets duration and position once the service is prepared, and gets a
     * listener that seeks on user drags. Otherwise every control returns to the no-track state and
     * the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // held or the current title is empty of content or the no_track placeholder,
                    // so an error or a blanked title set elsewhere is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second updater, which stops itself once the service is no
                    // longer playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Not prepared yet: the progress is zeroed while the max keeps its earlier
                    // value.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; setProgress calls made
                        // by the code report fromUser false and do not feed back into seeking.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Service missing or on another playlist: the seekbar is disabled and the title,
            // times, buttons and blink return to their idle state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static setter and asks it to save under the
     * same file name that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622130.PlaylistManager.action.SAVE", null, this, Audio622130_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622130_playlist.json");
        Audio622130_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stops the blinker and leaves the time visible; does nothing before currentTimeView has been
     * looked up.
     */
    private void resetTimeBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The id is the adapter position; negative ids are ignored.
     */
    @Override
    public final void onItemClick(int id) {
        if (id < 0) return;

        playTrack(id);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row position as its item id. The track info entry needs a non-null
     * item, the ringtone entry also needs telephony, and a position outside the playlist adds
     * nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MANAGE_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622130_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The write-settings screen returns with this request code. If access is now granted, the
     * stored request resumes through setSoundWithPermission, which still needs the storage
     * permission; if not, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingSoundType != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingSoundType);
                }
            } else {
                permissionRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands this playlist to the service whenever a service
     * reference is held, so pressing play here takes over from another playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays from the playlist's current index, or 0 with no playlist.
                intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays another playlist, previous and next only move this playlist's
            // current index and redraw the rows, without sending anything to the service.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: ONE_TRACK becomes
            // ALL_TRACKS and shows the repeating_all_songs toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
            }
        }
    }

    /**
     * The group id chooses the action and the item id is the playlist position. An item id of -1
     * and unknown groups go to the superclass; every known group returns true, even when nothing
     * was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        switch (groupId) {
            case MANAGE_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingAudioItem = audioItem;
                        // Dialog 3 is the progress spinner; its onPrepareDialog starts the fetch
                        // for pendingAudioItem.
                        showDialog(3);
                    }
                }
                break;
            case SET_AS_RINGTONE:
                if (ringtoneEnabled) {
                    // Without write-settings access the settings screen comes first; either path
                    // ends in setAsSound with the position carried in pendingSoundType.
                    if (canWriteSettings()) {
                        setSoundWithPermission(MY_PERMISSIONS_REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsThenSet(MY_PERMISSIONS_REQUEST_RINGTONE, itemId);
                    }
                }
                break;
            case SET_AS_NOTIFICATION:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MY_PERMISSIONS_REQUEST_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsThenSet(MY_PERMISSIONS_REQUEST_NOTIFICATION, itemId);
                    }
                }
                break;
            case SET_AS_ALARM:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MY_PERMISSIONS_REQUEST_ALARM, itemId);
                    } else {
                        requestWriteSettingsThenSet(MY_PERMISSIONS_REQUEST_ALARM, itemId);
                    }
                }
                break;
            case MENU_SHARE:
                if (shareEnabled) {
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            // describeItem gives an empty string for an item with no title and no
                            // uri, and then the station name is shared instead.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, contentType));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
            case CACHE_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Live streams and items that are not cacheable are skipped without a message.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // We need to interface with the service
                        int requestId = RequestCodes.next();
                        Playlist playlistForItem = playlist;
                        String titleForItem = audioItem.title;
                        Intent playAction = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                        playAction.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", itemId);
                        playAction.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                        if (playlistForItem != null) {
                            playAction.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", playlistForItem.id);
                        }
                        playAction.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622130_PlaylistManager.getActionPrefix());
                        if (titleForItem != null && !titleForItem.isEmpty()) {
                            playAction.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", titleForItem);
                        }
                        Intent loadAction = Audio622130_PlaylistManager.createLoadIntent(this, "Audio622130_playlist.json");
                        playAction.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadAction, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playAction, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; without it the same
                            // request is sent by intent with AUTOPLAY set and the play
                            // PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadAction = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadAction.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                downloadAction.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                downloadAction.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadAction);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CACHE_RESUME_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Resume uses the same cacheable and non-live checks as download-and-play but
                    // sends no play intent, so the download completes without starting playback.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadAction = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadAction.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                            downloadAction.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            startService(downloadAction);
                        }
                    }
                }
                break;
            case CACHE_ABORT_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CM_PLAY:
            case CM_EDIT:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CM_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean same = playlist.hasSameId(audioService.getPlaylist());

                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service is playing; other rows are ignored.
                    if (same && playlist.isCurrent(itemId)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CM_STOP:
                if (audioService != null && playlist != null) {
                    boolean same = playlist.hasSameId(audioService.getPlaylist());

                    if (same && playlist.isCurrent(itemId)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CM_RESTART:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    boolean same = playlist.hasSameId(audioService.getPlaylist());

                    // Restart rewinds the playing track and resets its stored cache position to 0;
                    // for any other row only the stored position is reset, which needs the cache
                    // service. Rows are redrawn only if something changed.
                    if (same && playlist.isCurrent(itemId)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CACHE_DELETE_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // A bound cache service deletes the file directly; otherwise the
                            // DELETE intent goes to AudioCacheService.
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteAction = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteAction.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                            startService(deleteAction);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the controls and the list, restores the dialog and title state, decides on autoplay,
     * then obtains the playlist either from the playlist manager or straight from the resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio622130_activity_title);

        // With NO_ID the inflated root keeps the id from its own layout instead of taking one from
        // the stub; an inflate returning null hides the stub.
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean getTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                getTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean disableAutoPlay = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start. Example: launched with
            // AutoPlayTrack 3 gives index 3, while the same intent after a rotation gives -1
            // because saved state exists.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            disableAutoPlay = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from a notification, or any recreation, turns off autoplay from the first
        // track.
        autoPlayOnStart = (savedInstanceState == null) && !disableAutoPlay;

        // If the manager is not already loading, an expandable playlist is requested from it and a
        // fixed one is built here at once. If it is loading, its broadcast will deliver the
        // playlist; a fresh start only records whether the list is expandable, and a running
        // expansion shows the spinner.
        if (!Audio622130_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio622130_track_types, R.array.Audio622130_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge;

                if (showingTrackInfo || getTrackInfo) {
                    maxAge = 0; // Refresh now
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS; // Refresh if more than a day old
                }
                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built directly from the four resource arrays with the stored
                // modes, so no manager round trip or spinner is needed.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.templateName = "Audio622130/playlist_116";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio622130_track_files,
                        R.array.Audio622130_track_titles,
                        R.array.Audio622130_track_descriptions,
                        R.array.Audio622130_track_types);
                resourceBuilder.source = Playlist.Source.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio622130_track_types, R.array.Audio622130_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio622130_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to use the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Managed dialog ids: 2 is the track info alert built on trackInfoView and 3 the indeterminate
     * spinner shown while info is fetched. Each is created once and reused until removeDialog
     * drops it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch, clears the pending item and removes
                // the dialog; without a running task the dialog is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Removes share when disabled and refresh when no refresh is needed. A spinner requested
     * before the menu existed starts now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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
        // refreshMenuItem stays null when the item is removed, which makes startRefreshProgress
        // defer instead of expanding.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);
    }

    /**
     * Cancels any track info fetch and stops the blinker before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;

        progressBlinker.stop();
        super.onDestroy();
    }

    /**
     * Repeat choices need a playlist to count as handled. Shuffle choices leave processed false,
     * so the superclass also receives them after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean processed = false;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    processed = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    processed = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    processed = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.goto_current_track:
                // Shows the no_current_track toast regardless of playlist or service state.
                processed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String text = "";

                // A prepared service supplies the now-playing text and, for a remote current item,
                // its uri after a space; otherwise the playlist's current item is described. If
                // both give nothing, the station name is shared.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeItem(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, contentType));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                processed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list, so
                // refreshPlaylistView can restore it.
                saveListState();
                expandPlaylist();
                processed = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and player state whenever the screen is left.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * Runs before each show. For dialog 2 it fills every section of trackInfoView, hiding heading,
     * divider and text together when a value is empty. For dialog 3 it starts the fetch for
     * pendingAudioItem, or removes the spinner if there is nothing to fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                String title = "";

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                // Artist, album, year, stream info and description follow the same pattern, each
                // with its own heading, line and text view.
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

                        // The scroll is posted so it runs after the new text is laid out; only the
                        // description branch restores trackInfoScrollY.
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
        } else if (id == 3) {
            if (this.pendingAudioItem != null) {
                final AudioItem audioItem = this.pendingAudioItem;
                // Live streams are queried with ShoutcastInfoTask unless isNewHtml says this uri
                // already failed, in which case empty info is shown at once.
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingAudioItem = audioItem;
                        ShoutcastInfoTask infoTask = new ShoutcastInfoTask(new TrackInfoListener() {
                            @Override
                            public void onTrackInfoUpdated(StreamMetadata trackInfo) {
                                // A null or empty result records the uri in lastBadHtml, so the
                                // next request for it skips the fetch.
                                if (trackInfo == null || trackInfo == StreamMetadata.empty()) {
                                    Audio622130.this.lastBadHtml = audioItem.uri;
                                }
                                Audio622130.this.removeDialog(3);
                                // A null result is passed on as the empty info.
                                Audio622130.this.showTrackInfo(audioItem, (trackInfo != null ? trackInfo : StreamMetadata.empty()));
                            }

                            public void onTrackInfoError(String html) {
                                Audio622130.this.lastBadHtml = html;
                                Audio622130.this.removeDialog(3);
                                Audio622130.this.showTrackInfo(audioItem, StreamMetadata.empty());
                            }
                        });
                        trackInfoTask = infoTask;
                        infoTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    this.pendingAudioItem = audioItem;
                    TrackInfoListener handler = new TrackInfoListener() {
                        @Override
                        public void onTrackInfoUpdated(StreamMetadata trackInfo) {
                            Audio622130.this.removeDialog(3);
                            Audio622130.this.showTrackInfo(audioItem, trackInfo);
                        }

                        public void onTrackInfoError(String html) {
                            Audio622130.this.lastBadHtml = html;
                            Audio622130.this.removeDialog(3);
                            Audio622130.this.showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    };
                    // Asset tracks are read from the app's assets through a file descriptor, with
                    // the playlist folder prefixed when it is set; other tracks go to
                    // StreamInfoTask with their uri.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(handler);
                        trackInfoTask = assetInfoTask;
                        try {
                            String path = audioItem.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            assetInfoTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio622130.this.removeDialog(3);
                                        Audio622130.this.showTrackInfo(audioItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(handler);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                    }
                }
            } else {
                // Without a pending item the spinner is removed through uiHandler after this call
                // returns.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio622130.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes; a repeat mode
     * outside the three cases keeps the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                }
                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first grant result is read, since each request in this class asks for one
     * permission. A denial sets nothing, and for every request code the pending fields are cleared
     * afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MY_PERMISSIONS_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MY_PERMISSIONS_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * For an expandable playlist, an EXPANDED status rebuilds it from the resources again, while a
     * SAVED status reloads the file with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio622130_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Set when the activity is retained across a configuration change; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog fields, refresh flags and title under the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingAudioItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with its START action and the cache service, and registers four local
     * receivers. Each step is guarded by its flag or null check, so a repeated onStart does not
     * bind or register twice, and onStop undoes them.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The playback mode preference is read on every start.
        playerType = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with its START action.
        if (!cacheServiceBound) {
            // bindService reports whether the bind was started; a false result leaves the flag
            // clear so the next onStart tries again.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622130.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622130.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622130.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Refreshes the controls with whatever service reference is held; onServiceConnected
        // refreshes them again when the connection arrives.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters the receivers, drops view references and stops the
     * spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio622130_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A connection that completed or is still pending is unbound. Both flags are reset so
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cleared so the views are looked up again after the activity restarts.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged. The primaryColor parameter, which
     * hides the field, goes to applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int primaryColor) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout wrapper = (LinearLayout) findViewById(R.id.music_controls);
            if (wrapper != null) {
                wrapper.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist
     * with the stored modes, reconcile it with the service and redraw; LOADED also saves it back,
     * and EXPANDED ends the spinner. NOT_LOADED falls back to expanding, SAVED is ignored, and
     * ERROR ends the spinner for an ERROR_EXPANDING status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app796868.Audio622130.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured against the old playlist before it is replaced: true when the service
                // has no playlist or one with the same id, in which case the service is given the
                // new instance below.
                boolean sameAsServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio622130_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (sameAsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    // A service paused on this playlist starts the blinker again after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so it is built from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio622130.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio622130_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameAsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshProgress();
            } else if (!"com.mivorio.dev731714.app796868.Audio622130.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev731714.app796868.Audio622130.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
            } else if (playlistView != null && playlistView.getAdapter() != null) {
                playlistView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart and removed in onStop like the other receivers.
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
        // The task reads playlist, cacheService and audioService through this reference while it
        // runs in the background.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Reacts to player broadcasts only while the service plays this playlist, so another
     * playlist's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, the pause button and a zero position; Stopped
                    // resets the progress and blanks a real title; Playing does a full
                    // refreshPlaybackUi; Paused shows play and starts the blinker.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopProgressBlinker();
                        break;
                    default:
                        break;
                }
                // The rows redraw after any state change so each row's state marker matches the
                // player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; a non-empty one is blanked while the
                // service is stopped and a real title is already shown.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // An ERROR broadcast shows its message as the title; TRACK_CHANGED gets no handling
            // here.
            if (!"com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; every read of activity state goes through it.
         */
        Audio622130 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isDownloaderEnabled();
                AudioService playerService = activity.audioService;
                if (playerService != null) {
                    boolean samePlaylist = currentPlaylist.hasSameId(playerService.getPlaylist());
                    // With another playlist playing, the service's current item is not used, and
                    // AudioItem.empty() is compared against the rows instead.
                    AudioItem currentItem = samePlaylist ? playerService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record flagged downloaded whose file is missing, or with the
                                // cache disabled, is marked incomplete. Example: downloaded true
                                // and the file deleted give setCompleted false and a redraw.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads are resumed only when CacheSettings allows
                                // downloads, and never for live or non-cacheable items.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // Rows still marked PLAYING or STREAMING that are not the
                                    // player's current track on this playlist are set to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row follows the player: PLAYING or STREAMING while
                            // playing, PAUSED while paused.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!playerService.isPaused()) {
                                        // A player that is neither playing nor paused leaves the
                                        // current row as set above and does not mark a change.
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the downloaded-file checks from the branch
                    // above are applied.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        // A consistent record is skipped without marking a change.
                                        continue;
                                    }
                                    activity.cacheService.setCompleted(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only after a run that finished without cancellation and changed at
         * least one record.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
