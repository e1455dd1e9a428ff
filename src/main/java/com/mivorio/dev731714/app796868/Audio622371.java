/*
 * Shows one playlist of audio tracks in a RecyclerView with a bar of player controls, and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. The
 * playlist is either built from resource arrays or loaded and expanded by
 * Audio622371_PlaylistManager, whose local broadcasts install it through syncServicePlaylist and
 * refreshAdapter. onStart binds both services and registers the receivers that onStop removes
 * again, and player broadcasts update the controls only while the service holds a playlist with
 * this playlist's id. Shuffle and repeat modes live in shared preferences and are copied to both
 * the activity's and the service's playlist, while CacheSyncTask reconciles cache records in the
 * background.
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
 * Acts as the click listener for the buttons of the control bar and as both row listeners of
 * PlaylistAdapter. refreshAdapter passes this activity to the adapter in all three roles, so row
 * clicks arrive in onItemClick and row menus arrive in onCreateContextMenu and
 * onContextItemSelected.
 */
public class Audio622371 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it with the key "material"
     * each time the base class checks whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker materialChecker = new MivorioActivity.ParentChecker();

    /**
     * These three codes serve at once as the context menu group ids added in onCreateContextMenu,
     * as the request codes given to requestPermissions, and as the switch keys in requestSetAs and
     * onRequestPermissionsResult. They must therefore stay distinct from the other group ids, 4, 6
     * and 11 to 19, that onContextItemSelected switches on.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    /**
     * Background colour last reported by onToolbarSwatchReady, which also paints the music
     * controls with it; a reported -1 leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing. It is saved
     * in the bundle, and comparing it to the no_track string decides whether a prepared track may
     * replace the title and whether a stop clears it.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and cleared in onDestroy; nearly every method checks it
     * for null because the binding only completes some time after onStart returns.
     */
    private AudioService service;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from a successful bindService call in onStart until onStop unbinds, so onStop never
     * unbinds a connection that was not made and onStart does not bind twice.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one CacheSyncTask is referenced here; startCacheSync cancels the previous one before
     * replacing it, and onStop cancels the last one.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. It is stored in the bundle on
     * rotation, applied after layout in onPrepareDialog, and reset to 0 each time new info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog. They are written by fillTrackInfo or by the tag listener
     * in onPrepareDialog and read by onPrepareDialog, which hides each section whose value is null
     * or empty; all of them survive rotation through the bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up; non-null means the fetch
     * still has to finish. It is put in the bundle, so after rotation onCreate restores it and
     * onPrepareDialog can start the fetch for it again.
     */
    AudioItem pendingItem;
    /**
     * The running fetch for pendingItem; the progress dialog's cancel listener and onDestroy
     * cancel it, and each result path sets it to null before showing dialog 2.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream shown without metadata; hasNewHtml compares against it, so
     * opening that stream's info again shows the empty result at once instead of fetching.
     */
    volatile String lastHtml;
    /**
     * True when the track arrays must be expanded by Audio622371_PlaylistManager; the playlist is
     * then loaded from and saved to its JSON file, onStop saves it and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistIsExpandable;
    /**
     * Set in onCreate for a fresh start that did not come from a notification; refreshAdapter or
     * onServiceConnected, whichever first has both a playlist and a service, plays the first track
     * and clears it.
     */
    private boolean shouldAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, found in onCreateOptionsMenu only when needRefresh is set; it is null
     * before the menu exists or when refresh is not offered.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh progress should start once the menu exists: showRefreshAction sets
     * it while refreshItem is null, onCreateOptionsMenu acts on it, and it is saved in the bundle.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and
     * saved in the bundle.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK and cancel clear
     * it, and onCreate restores it so a rotated dialog is refilled rather than left empty.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this activity shows. onServiceConnected may replace it with the service's own
     * instance when both have the same id, so the two then share one current index and player
     * state.
     */
    private Playlist playlist;
    private PlaylistLoadTask pendingRequest;
    /**
     * Views looked up lazily on first use and cached; onStop drops titleView and seekBar so they
     * are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts at -1 and is passed to StationNames.getName when a share text has no track details to
     * offer.
     */
    int appNameResId = -1;
    /**
     * Remember which "set as" request and which row are waiting across the rationale dialog, the
     * permission prompt and the write settings screen; -1 means none, and every path that ends a
     * request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * One Toast is created on first use and then reused, and showToast only swaps its text, so a
     * new mode message replaces the one already on screen.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors; iconColor paints the active icons and text, iconTintColor the
     * inactive shuffle and repeat indicators.
     */
    private int iconColor = -536870913;
    private int iconTintColor = -536870913;
    /**
     * serviceBound turns true when playerConnection connects, bindRequested as soon as bindService
     * is called. onStart binds only when both are false and onStop unbinds when either is true, so
     * a binding that has not yet connected is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gate the ringtone, notification, alarm and share entries of the row menu and are checked
     * again when an entry is chosen; shareActionEnabled keeps or removes the share action in the
     * options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flips on every blinker tick; it holds the visibility that the next tick will apply.
     */
    private boolean timeVisible = false;
    /**
     * Created with the constructing thread's looper, which for an activity is the main thread;
     * fetch callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row to play on a fresh start, read from the "AutoPlayTrack" intent extra; -1 means none, and
     * a set value takes precedence over shouldAutoPlay.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the player service binding completes: it refreshes the controls, reconciles this
     * playlist with the one the service holds, then applies any pending auto play and redraws the
     * mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the null checks below cover a
            // reference that yields no service.
            service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed before the playlists are reconciled, so a paused playlist
            // already shows its position when blinking starts below.
            updatePlayerControls();
            // A paused track of this playlist is shown by a blinking current time.
            if (service != null && isPlayingPlaylist()
                    && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && service != null) {
                Playlist servicePl = service.getPlaylist();
                // A service with no playlist or an empty one is given this activity's playlist;
                // one with the same id is kept and adopted here, and one with another id is left
                // alone.
                if (servicePl != null && servicePl.size() != 0) {
                    // Adopting the service's instance keeps the track it is on as the current one;
                    // the adapter is told because its rows mark the current track.
                    if (playlist.hasSameId(servicePl)) {
                        playlist = servicePl;
                        service.playerType = 0;
                        service.setAutoResume(false);
                        // restoreScroll() has set the RecyclerView to the last *visible* track,
                        // not necessarily the last track played, so need to update adapter here.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePl);
                    }
                }
                else {
                    service.setPlaylist(playlist);
                    service.playerType = 0;
                    service.setAutoResume(false);
                }
                // Auto play only happens when the service is stopped, or paused on a playlist with
                // a different id; anything playing, or paused on this playlist, is not
                // interrupted. Example: service paused on another playlist and autoPlayTrack 2
                // give playTrack(2).
                boolean canAutoPlay = service.isStopped()
                        || (service.isPaused() && !playlist.hasSameId(service.getPlaylist()));
                // autoPlayTrack wins over shouldAutoPlay, and both are cleared even when playback
                // was not started, so a later reconnect does not try again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay) {
                    if (canAutoPlay)
                        playTrack(0);
                    shouldAutoPlay = false;
                }
            }
            // The icons are drawn from getShuffleMode and getRepeatMode, which read the stored
            // preferences first.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; the service reference itself stays until onDestroy or
            // the next connection.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service: once bound, the service is given its files, the adapter
     * gets it for showing each row's cache state, and a sync of the cache records with the
     * playlist starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio622371_cache.dat");

            // the rows show the tracks' cache state
            if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
            }
            // The sync task does nothing without cacheService, so it is started again now that the
            // service is set.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect cacheService is null; downloads and deletes from the row menu
            // then reach the cache through startService intents instead of direct calls.
            cacheService = null;
            pendingRequest = null;
        }
    };

    /**
     * Blink tick: each run applies the visibility held in timeVisible and then flips it, so the
     * current time alternates between shown and hidden. startBlinking starts the timer on pause,
     * and showTimeView stops it and leaves the time visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null)
                return;
            int visible = View.INVISIBLE;
            if (timeVisible)
                visible = View.VISIBLE;
            currentTimeView.setVisibility(visible);
            timeVisible = !timeVisible;
        }
    });

    /**
     * Moves the seek bar and current time to the player's position, then reschedules itself one
     * second later for as long as the service reports playing, so the loop ends by itself on pause
     * or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int currentPosition;
            String currentTimeText;
            if (service == null)
                return;
            if (seekBar == null)
                return;
            currentPosition = service.getCurrentPosition();
            // A position of -1 shows "0:00" instead of a formatted time.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                currentTimeText = TimeFormatter.format(currentPosition);
            } else {
                seekBar.setProgress(currentPosition);
                currentTimeText = "0:00";
            }
            setCurrentTime(currentTimeText);
            if (service.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }
    };

    /**
     * Builds the share text "title (album, artist, year) uri", leaving out empty parts. Example:
     * title "Song", album "A", no artist, year "1999", item with a URL gives "Song (A, 1999)
     * <uri>". With no title only the uri is used. A non-empty result is wrapped in the listening_to
     * string, and an empty one is returned as "".
     */
    private String getTrackDescription(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String trackName = audioItem.title;
            // With no title the uri alone is used, and no album, artist or year is added.
            if (trackName == null || trackName.length() <= 0) {
                String trackUri = audioItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
            else {
                boolean hasAlbumName;
                String albumName;
                boolean hasArtistName;
                String artistName;
                boolean hasYear;
                String year;
                trackTitle = trackName;
                albumName = audioItem.album;
                hasAlbumName = albumName != null && albumName.length() > 0;
                artistName = audioItem.artist;
                hasArtistName = artistName != null && artistName.length() > 0;
                year = audioItem.year;
                hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one part is present, and present
                // parts are joined with ", "; e.g. artist "B" and year "2001" with no album give
                // "Song (B, 2001)".
                if (hasAlbumName || hasArtistName || hasYear) {
                    trackTitle += " (";
                    if (hasAlbumName) {
                        trackTitle = trackTitle + albumName;
                        if (hasArtistName)
                            trackTitle = trackTitle + ", " + artistName;
                        if (hasYear)
                            trackTitle = trackTitle + ", " + year;
                    }
                    else if (hasArtistName) {
                        trackTitle = trackTitle + artistName;
                        if (hasYear)
                            trackTitle = trackTitle + ", " + year;
                    }
                    else if (hasYear) {
                        trackTitle = trackTitle + year;
                    }
                    trackTitle += ")";
                }
                // Only a remote item gets its uri appended after a space; a local one ends at the
                // closing parenthesis or at the title.
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0)
                        trackTitle = trackTitle + " ";
                    trackTitle = trackTitle + audioItem.uri;
                }
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Carries out a "set as" request for a row once WRITE_EXTERNAL_STORAGE is granted. The request
     * code and row are stored first because the dialog listeners and onRequestPermissionsResult
     * read them later. With the permission held, setRingtone runs at once; otherwise the
     * permission is requested, after a confirm dialog when the platform says a rationale should be
     * shown, and the result arrives in onRequestPermissionsResult under the same code.
     */
    private void requestSetAs(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // pendingRequestCode holds the requestCode stored above, so the
                            // permission result comes back keyed by the same group.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio622371.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            // showConfirmDialog wires this listener to the Cancel button as well,
                            // so any button other than OK ends the request.
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog without a button also ends the request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Each request code maps to one RingtoneManager type; an unknown code sets nothing but
            // still clears the pending request.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_PERMISSION_REQUEST:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_PERMISSION_REQUEST:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks Audio622371_PlaylistManager to load the saved playlist file, passing a maximum age in
     * milliseconds; onCreate passes 86400000 (a day) normally and 0 when a track info dialog is
     * shown or being fetched. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes the receiver expand the playlist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622371.PlaylistManager.action.LOAD", null,
                this, Audio622371_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622371_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * An absent or StreamMetadata.empty() result (compared by identity) gives title and item
     * description only. Artist, album and year are always cleared, so onPrepareDialog hides those
     * rows.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata info) {
        String desc;
        if (info != null && info != StreamMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            // A song title is put below the item title, separated by two line separators;
            // otherwise only the item title is used.
            trackTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
            // status 0 picks the offline text and any other value the online text; the listener,
            // peak, maximum and bitrate lines follow, one per line.
            desc = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + nl + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + nl + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + nl + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackTitle = item.title;
            desc = "";
        }
        trackShoutcast = desc;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Shows stream metadata for an item and serves as the live stream fetch callback. The task and
     * pending item are cleared first, so a rotation after this point does not restart the fetch,
     * and the dialog swap is posted through the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed rather than dismissed, so the next showDialog(3)
                // builds a fresh one and onPrepareDialog fetches again.
                removeDialog(3);
                fillTrackInfo(item, info);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                // A live stream shown without metadata is remembered, so hasNewHtml is false for
                // it next time and its info opens without a fetch.
                if (item.trackType.isLiveStream() && (info == null || info == StreamMetadata.empty())) {
                    lastHtml = item.uri;
                }
            }
        });
    }

    /**
     * SEQUENTIAL, and any other mode but SHUFFLE, gets the plain drawable in the inactive tint;
     * SHUFFLE keeps the current drawable and takes the active colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null)
            return;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies a shuffle mode to this activity's playlist and to the service's, shuffling both when
     * the mode is SHUFFLE, then redraws the indicator, stores the mode under PLAYLIST_MODE and
     * shows toastMsg when non-empty. Because getShuffleMode reads that preference first, the
     * stored value is what later reads return.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newShuffleMode, String toastMsg) {
        Playlist playerPl = null;

        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (service != null) {
            playerPl = service.getPlaylist();
        }
        if (playerPl != null) {
            playerPl.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the very same instance it was already shuffled above, and
                // shuffling it here would reorder it a second time.
                boolean shuffle = playlist == null || !playerPl.isSameInstance(playlist);
                if (shuffle)
                    playerPl.shuffle();
            }
        }
        updateShuffleIcon(newShuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after this already
                // sees the new mode.
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * OFF and unknown modes show the plain repeat drawable in the inactive tint; ONE_TRACK shows
     * the repeat-one drawable, and ALL_TRACKS the plain one in the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null)
            return;
        switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies a repeat mode to the service through setRepeatMode and to this playlist's field,
     * redraws the indicator, stores it under REPEAT_MODE, which getRepeatMode reads first, and
     * shows toastMsg when non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode newRepeatMode, String toastMsg) {
        if (service != null) {
            service.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIcon(newRepeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Shows a message with OK and Cancel that both call okListener, which tells them apart by the
     * button constant; back or a touch outside reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when isActive is true and the service
     * holds this playlist, play in every other case, even when isActive alone is true.
     */
    private void updatePlayPauseButtons(boolean isActive) {
        boolean isPlaying = isActive && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a cache service or a file name; otherwise true when the named file exists in
     * the cache directory the service reports.
     */
    private boolean isCachedFileOnDisk(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCacheDirectory(), filename).exists();
    }

    /**
     * True for any non-null uri that differs from lastHtml, so while lastHtml is still null every
     * live stream is fetched.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastHtml);
    }

    /**
     * Asks the user to allow changing system settings. OK opens the system screen for this package
     * with request code 50, and onActivityResult resumes the stored request through requestSetAs
     * when the permission is then held; Cancel or dismissing ends the request.
     */
    private void requestWriteSettings(final int settingRequestCode, final int itemIndex) {
        pendingRequestCode = settingRequestCode;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // This will send the user to a settings screen to grant
                        // the WRITE_SETTINGS permission
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's place in it.
     * Callers assign it to the playlist field first, so the isEqualTo check compares the service's
     * playlist with the loaded one. If they differ and their ids differ too, the service keeps its
     * other playlist and nothing is installed; with the same id the current track is carried over,
     * and a service with no playlist simply receives the loaded one.
     */
    private void syncServicePlaylist(Playlist loadedPl) {
        if (service == null || loadedPl == null)
            return;
        Playlist servicePl = service.getPlaylist();
        if (servicePl != null) {
            // verify() runs before the isEqualTo/hasSameId comparisons below.
            Playlist.verify();
            if (!servicePl.isEqualTo(playlist)) {
                if (!servicePl.hasSameId(loadedPl))
                    return;
                // The service playlist's own index is trusted only while its item matches what the
                // service is playing; otherwise the playing item is searched in the loaded
                // playlist, first as an item and then by uri. Example: a service on index 3 whose
                // track now sits at index 5 of the loaded list gives index 5.
                int toIndex = servicePl.getCurrentIndex();
                if (toIndex == -1 || !AudioItem.areSame(servicePl.getItem(toIndex), service.getCurrentItem())) {
                    AudioItem item = service.getCurrentItem();
                    if (item != null) {
                        toIndex = loadedPl.indexOf(item);
                        if (toIndex == -1)
                            toIndex = loadedPl.indexOfUri(item.uri);
                    }
                    else {
                        toIndex = -1;
                    }
                }
                // An index of -1 from a failed search leaves the loaded playlist's own current
                // index unchanged.
                if (loadedPl.isValidIndex(toIndex)) {
                    loadedPl.setCurrentIndex(toIndex);
                }
            }
            // The playback state is copied so the adapter and saveScroll see whether this playlist
            // is playing or paused.
            loadedPl.playerState = service.getPlaybackState();
        }
        // The service gets the loaded playlist whether or not the index could be carried over.
        service.setPlaylist(loadedPl);
        service.playerType = 0;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String toastMsg) {
        if (toastMsg == null || toastMsg.length() == 0) {
            return;
        }

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(toastMsg);
            toast.show();
        }
    }

    /**
     * Colours the control bar. toolbarMainColor -1 means no colour was given: the toolbar theme's
     * control colour is used, and without that theme iconColor keeps its earlier value.
     * iconTintColor becomes the theme's inactive variant of iconColor, or iconColor itself without
     * the theme. Play, pause, previous, next, title and times take iconColor, and the shuffle and
     * repeat indicators take iconTintColor.
     */
    private void applyThemeColors(int toolbarMainColor) {
        if (toolbarMainColor == -1) {
            int themeRes = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                toolbarMainColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, themeRes));
                iconColor = toolbarMainColor;
            }
        }
        else {
            iconColor = toolbarMainColor;
        }
        iconTintColor = iconColor;
        int themeRes = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            iconTintColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, themeRes), iconColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(iconColor);
        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(iconColor);
        button = (ImageView) findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(iconColor);
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * row holds an item, that it is not a live stream and, for the ringtone type only, that the
     * device has telephony; each failed check shows a long toast and stops. Otherwise the item,
     * the playlist folder and the type go to SetRingtoneService.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        String message;
        Toast toast;
        if (!isExternalStorageMounted()) {
            // getTypeLabel accepts only the three RingtoneManager types, which are the only values
            // requestSetAs and onRequestPermissionsResult pass here.
            String typeLabel = getTypeLabel(ringtoneType);
            toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(itemIndex))
            item = playlist.getItem(itemIndex);
        if (item == null) {
            toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        if (item.trackType.isLiveStream()) {
            String typeLabel = getTypeLabel(ringtoneType);
            message = getString(R.string.unable_to_set_live_stream,
                    typeLabel);
            toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        // A ringtone can't be set on a device without telephony
        if (!hasTelephony()) {
            // Without telephony only the ringtone type is refused; notification and alarm sounds
            // go ahead.
            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                toast.show();
                return;
            }
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * Makes a row current and asks the service to play it. The item is read from the adapter, so
     * the adapter must already hold this playlist; with no item or no service only the current
     * index changes. The service gets this playlist and a play intent carrying the index.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        if (item == null || service == null) {
            return;
        }
        service.setPlaylist(playlist);
        service.playerType = 0;
        service.setAutoResume(false);
        Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
        intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
        startService(intent);
        // Dropping the cached title view makes setTrackTitle look it up again.
        titleView = null;
        // With no live binding the play intent is also used to bind, and onServiceConnected
        // refreshes the controls once connected.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updatePlayerControls();
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label for a RingtoneManager type, used in the failure toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the title view is missing, so the bundle still saves the
     * latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Asks Audio622371_PlaylistManager to rebuild the playlist from the track resource arrays and
     * save it afterwards. The template playlist, carrying the current modes, is stored as the
     * manager's current playlist before the service starts, so the service can find it. The result
     * arrives as a PLAYLIST_EXPANDED broadcast, and the refresh action shows progress until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622371.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio622371_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio622371/playlist_127";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio622371_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio622371_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio622371_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio622371_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio622371_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622371_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Gives the RecyclerView an adapter for the current playlist, creating it on first use, hands
     * it the cache service, restarts the cache sync and restores the saved scroll row. Auto play
     * then follows the same rule as onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio622371);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        startCacheSync();
        restoreScroll();

        // Returning here keeps shouldAutoPlay and autoPlayTrack set, so onServiceConnected can use
        // them. Example: onCreate builds a resource playlist before the service is bound, and the
        // first track starts on connection.
        if (playlist == null || service == null)
            return;
        if (autoPlayTrack >= 0) {
            // The service holding this playlist blocks auto play only while paused; a stopped
            // service plays regardless.
            boolean isPlaying = playlist.hasSameId(service.getPlaylist());
            if (service.isStopped() || (service.isPaused() && !isPlaying)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (shouldAutoPlay) {
            boolean isPlaying = playlist.hasSameId(service.getPlaylist());
            if (service.isStopped() || (service.isPaused() && !isPlaying)) {
                playTrack(0);
            }
        }
        // Once both playlist and service are present, the flags end cleared whether or not
        // playback started.
        shouldAutoPlay = false;
    }

    /**
     * One preference file holds PLAYLIST_MODE and REPEAT_MODE; the scroll position goes to the
     * activity's own preferences through getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins, then the activity's playlist, then the service, then OFF.
     * loadRepeatPref returns null only when no preferences object is available, because a missing
     * key yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();

        if (repeatMode != null)
            return repeatMode;
        if (playlist != null)
            return playlist.repeatMode;
        if (service != null)
            return service.getRepeatMode();
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same order as getRepeatMode: preference, playlist, service, then SEQUENTIAL; a missing key
     * yields SEQUENTIAL from loadShufflePref.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();

        if (shuffleMode != null)
            return shuffleMode;
        if (playlist != null)
            return playlist.shuffleMode;
        if (service != null)
            return service.getShuffleMode();
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null)
            return null;
        // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
        // constant.
        String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        return Playlist.RepeatMode.valueOf(mode);
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null)
            return null;
        String shuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
        return Playlist.ShuffleMode.valueOf(shuffleMode);
    }

    /**
     * Scrolls to the row stored by saveScroll, or to row 0 when none was stored; only listIndex is
     * read back.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        int index;

        if (prefs == null) {
            return;
        }
        index = prefs.getInt("listIndex", 0);
        if (layoutManager != null)
            layoutManager.scrollToPosition(index);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index.
     */
    private void saveScroll() {
        SharedPreferences prefs;

        if (layoutManager == null)
            return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
            index = 0;
        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putInt("listIndex", index);
        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * True when the service holds a playlist with this playlist's id, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingPlaylist() {
        if (service == null || playlist == null)
            return false;
        return playlist.hasSameId(service.getPlaylist());
    }

    /**
     * Before Android 6.0 this permission is granted at install, so only later versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        // WRITE_SETTINGS is needed for setting notification and alarm sounds
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * A phone type of PHONE_TYPE_NONE means no telephony; without a TelephonyManager the device is
     * treated as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only is reported as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise progressWhenReady makes
     * onCreateOptionsMenu do it later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    private void hideRefreshAction() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. When the
     * service is missing or holds another playlist, everything resets to zero and no_track and the
     * rows are redrawn. Otherwise the bar is enabled and, once the track is prepared, gets the
     * duration as maximum and the current position, and progressUpdater starts while it plays.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (service == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTimeView();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }
        seekBar.setEnabled(true);
        if (service.isPrepared()) {
            seekBar.setMax(service.getDuration());
            // The service's now-playing text replaces the title only when no title is shown yet or
            // it reads no_track, so a text set by a broadcast is kept.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(service.getNowPlayingText());
            }
            int currentPosition = service.getCurrentPosition();
            String currentTimeText;
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                currentTimeText = TimeFormatter.format(currentPosition);
            } else {
                seekBar.setProgress(0);
                currentTimeText = "0:00";
            }
            setCurrentTime(currentTimeText);
            int total = service.getDuration();
            String totalTimeText;
            if (total != -1)
                totalTimeText = TimeFormatter.format(total);
            else
                totalTimeText = "0:00";
            setTotalTime(totalTimeText);
            if (service.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A user drag seeks the player only while it holds this playlist; the time label follows
        // the drag whenever a service is bound.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && service != null) {
                    if (isPlayingPlaylist()) {
                        service.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        // Each call that gets this far installs a new listener, replacing the previous one.
        seekBar.setOnSeekBarChangeListener(listener);
        boolean isPlaying = service.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * The playlist is stored as the manager's current playlist before the SAVE intent is sent, so
     * the manager finds it when the intent runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622371.PlaylistManager.action.SAVE", null,
                this, Audio622371_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622371_playlist.json");
        Audio622371_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Ends blinking and leaves the current time visible; with no time view found yet the blinker
     * keeps running.
     */
    private void showTimeView() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id the action, which
     * onContextItemSelected switches on; group 6 opens track info and 4 shares. Track info is
     * offered only for a row that holds an item, and the ringtone entry only on devices with
     * telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem;
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(RINGTONE_PERMISSION_REQUEST, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(NOTIFICATION_PERMISSION_REQUEST, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(ALARM_PERMISSION_REQUEST, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622371_activity_title);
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
        return materialChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings; requestSetAs may then still ask for
        // the storage permission before setting the sound.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // We now have the permission to access settings
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    requestSetAs(pendingRequestCode, pendingItemIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Previous and next go to the service only while it holds this
     * playlist; otherwise they only move this playlist's current index and redraw the rows, and
     * nothing plays.
     */
    @Override
    public void onClick(View v) {
        int id;
        if (v == null)
            return;
        id = v.getId();
        if (id == R.id.play) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.playerType = 0;
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                // Playback starts at the playlist's current index, or at 0 without a playlist.
                int index = 0;
                if (playlist != null)
                    index = playlist.getCurrentIndex();
                intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (service != null) {
                Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (service != null) {
                Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap turns it to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    break;
                default:
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
            // with a toast naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row position and the group id selects the action. Groups 1 to 3 set a
     * sound once the write settings and storage permissions are held, 4 shares the row, 6 shows
     * track info, and 11 to 19 cover download, play, pause, stop, reset and delete; an unknown
     * group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled;
        Intent shareIntent;
        AudioItem audioItem;
        RecyclerView.Adapter adapter;

        shareIntent = null;
        audioItem = null;

        handled = true;
        switch (item.getGroupId()) {
            case RINGTONE_PERMISSION_REQUEST:
                if (!ringtoneMenuEnabled)
                    break;
                // Without the write settings permission the settings screen comes first, and
                // onActivityResult then calls requestSetAs with the same group and row.
                if (canWriteSettings())
                    requestSetAs(RINGTONE_PERMISSION_REQUEST, id);
                else
                    requestWriteSettings(RINGTONE_PERMISSION_REQUEST, id);
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if (!notificationMenuEnabled)
                    break;
                if (canWriteSettings())
                    requestSetAs(NOTIFICATION_PERMISSION_REQUEST, id);
                else
                    requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST, id);
                break;
            case ALARM_PERMISSION_REQUEST:
                if (!alarmMenuEnabled)
                    break;
                if (canWriteSettings())
                    requestSetAs(ALARM_PERMISSION_REQUEST, id);
                else
                    requestWriteSettings(ALARM_PERMISSION_REQUEST, id);
                break;
            case 4:
                if (!shareMenuEnabled)
                    break;
                if (playlist != null)
                    audioItem = playlist.getItem(id);
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
                if (audioItem != null) {
                    String title;

                    // An item with neither title nor uri gives an empty description, and the
                    // station name is shared instead.
                    title = getTrackDescription(audioItem);
                    if (title.length() == 0)
                        title = getString(R.string.listening_to, StationNames.getName(this, appNameResId));
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            case 6:
                if (playlist == null)
                    break;
                audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    // pendingItem is saved in the bundle and can be re-used if rotated
                    pendingItem = audioItem;
                    // The progress dialog's onPrepareDialog starts the fetch for pendingItem.
                    showDialog(3);
                }
                break;
            default:
                Intent intent = null;
                switch (item.getGroupId()) {
                    case 11:  // download and play track
                        if (playlist == null)
                            break;
                        AudioItem itemToQueue = playlist.getItem(id);
                        // Rows that cannot be cached and live streams are skipped.
                        if (itemToQueue == null || !itemToQueue.isCacheable() || itemToQueue.trackType.isLiveStream())
                            break;  // not for live streams
                        // The play intent is wrapped in a PendingIntent that the cache service
                        // fires after the download; a second PendingIntent reloads the playlist,
                        // and each gets its own request code from RequestCodes.next.
                        int requestCode = RequestCodes.next();
                        Playlist currentPl = playlist;
                        String title = itemToQueue.title;
                        intent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", id);
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                        if (currentPl != null) {
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", currentPl.id);
                        }
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio622371_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                        Intent loadIntent = Audio622371_PlaylistManager.createLoadIntent(this,
                                "Audio622371_playlist.json");
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent downloadTrack =
                                PendingIntent.getService(this, requestCode, intent, 0);
                        if (downloadTrack == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // With the cache service bound the download starts directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                        if (cacheService != null)
                            cacheService.download(itemToQueue.uri, false, true, downloadTrack);
                        else {
                            intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", itemToQueue.uri);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", downloadTrack);
                            startService(intent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        break;
                    case 12:  // download only
                        if (playlist == null)
                            break;
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 == null || !item2.isCacheable() || item2.trackType.isLiveStream())
                            break;  // not for live streams
                        // Without a bound cache service the download is requested by intent with
                        // AUTOPLAY false; with it the uri is queued.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            cacheService.queueDownload(item2.uri);
                        }
                        break;
                    case 13:  // cancel download
                        // Cancelling needs the bound cache service; without it the entry does
                        // nothing.
                        if (playlist == null || cacheService == null)
                            break;
                        AudioItem itemToCancel = playlist.getItem(id);
                        if (itemToCancel == null)
                            break;
                        cacheService.cancelDownload(itemToCancel.uri);
                        break;
                    case 14:  // play track
                    case 15:
                        playTrack(id);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:  // pause
                        if (service != null && playlist != null) {
                            Playlist servicePl = service.getPlaylist();
                            // Pause, stop and reset reach the player only when it holds this
                            // playlist and the row is its current track.
                            if (playlist.hasSameId(servicePl) && playlist.isCurrent(id)) {
                                service.playerType = 0;
                                service.setAutoResume(false);
                                intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case 17:  // stop
                        if (service != null && playlist != null) {
                            Playlist servicePl = service.getPlaylist();
                            if (playlist.hasSameId(servicePl) && playlist.isCurrent(id)) {
                                service.playerType = 0;
                                service.setAutoResume(false);
                                intent = new Intent(service.getStopAction(), null, this, service.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case 18:  // reset
                        if (service != null && playlist != null) {
                            Playlist servicePl = service.getPlaylist();
                            boolean notify = false;
                            // The player seeks to 0 only for this playlist's current row; the
                            // saved position is cleared for any row while the cache service is
                            // bound, and the rows are redrawn only when something changed.
                            if (playlist.hasSameId(servicePl) && playlist.isCurrent(id)) {
                                service.playerType = 0;
                                service.setAutoResume(false);
                                service.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setPlaybackPosition(playlist.getUri(id), 0);
                                }
                                notify = true;
                            }
                            else if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(id), 0);
                                notify = true;
                            }
                            if (notify) {
                                adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:  // delete downloaded
                        if (playlist == null)
                            break;
                        AudioItem itemToDelete = playlist.getItem(id);
                        if (itemToDelete == null)
                            break;
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", itemToDelete.uri);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteCachedFile(itemToDelete.uri);
                        }
                        break;
                    default:
                        handled = false;
                        break;
                }
                break;
        }
        // The "set as", share, info and 11 to 19 groups report handled even when their checks stop
        // them early.
        if (!handled)
            return super.onContextItemSelected(item);
        return true;
    }

    /**
     * Builds the screen, restores dialog and refresh state from the bundle, decides on auto play,
     * and gets the playlist: an expandable one is loaded through Audio622371_PlaylistManager, any
     * other is built from the resource arrays at once. When the manager is already loading, its
     * broadcast delivers the playlist later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio622371_activity_title);
        // The music controls come from a ViewStub; if inflating yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // gettingTrackInfo is true when the info dialog was showing or a fetch was pending; an
            // expandable playlist is then loaded with a maximum age of 0.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // autoPlayTrack and shouldAutoPlay apply only to a fresh creation, so a rotation does
            // not start playback again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        shouldAutoPlay = savedInstanceState == null && !fromNotification;
        // Example: a fresh start with expandable arrays sets needRefresh and loads the saved file
        // with a maximum age of 86400000 ms; with plain arrays the playlist is built here, and
        // refreshAdapter shows it at once.
        if (!Audio622371_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio622371_track_types,
                    R.array.Audio622371_track_files);
            if (playlistIsExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.templateName = "Audio622371/playlist_127";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio622371_track_files,
                        R.array.Audio622371_track_titles, R.array.Audio622371_track_descriptions,
                        R.array.Audio622371_track_types);
                loaded.source = Playlist.Source.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        }
        else {
            // While the manager is busy, the expandable flags are recomputed only on a fresh
            // start, because a restored bundle already holds them.
            if (savedInstanceState == null) {
                needRefresh = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio622371_track_types,
                        R.array.Audio622371_track_files);
            }
            // An expansion already under way shows the refresh progress.
            if (Audio622371_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // Hardware volume keys adjust the stream given here while this activity is in front.
        setVolumeControlStream(3);
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();
        // Colours are first taken from the toolbar theme; onToolbarSwatchReady may replace them
        // later.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info in the inflated trackInfoView, and both OK and cancel clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops a running
     * fetch and removes the dialog, so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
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
     * The share item becomes an always-shown action when enabled and is removed otherwise; the
     * refresh item stays only when needRefresh is set, and a progress request made before the menu
     * existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshAction();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and stops the blinker; the service reference is dropped here, while
     * unbinding happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        service = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        handled = true;
        switch (id) {
            case R.id.stop:
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                // When the service has a prepared track, its now-playing text is wrapped in
                // listening_to and a remote uri is appended after it; otherwise the playlist's
                // current item is described by getTrackDescription. Example: "Song" from a remote
                // uri gives the listening_to text for "Song", a space and the uri.
                String title = "";
                if (service != null && service.isPrepared()) {
                    String trackName = service.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, trackName);
                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0)
                            title += " ";
                        title = title + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = getTrackDescription(playlist.getCurrentItem());
                }
                if (title.length() == 0)
                    title = getString(R.string.listening_to, StationNames.getName(this, appNameResId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll row is saved first so restoreScroll returns to it when the expanded
                // playlist arrives.
                saveScroll();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // The shuffle entries set the mode but report unhandled, so the base class also
                // receives them.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries act only with a playlist; without one they report unhandled.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;
            default:
                handled = false;
                break;
        }
        if (handled)
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here stores the scroll row and player state each time the activity leaves the
        // foreground.
        saveScroll();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the track fields each time it is shown, and each section with an
     * empty value has its heading, line and text hidden. Dialog 3 starts the fetch for
     * pendingItem: a ShoutcastInfoTask for a live stream, an AssetInfoTask for an asset and a
     * StreamInfoTask for any other uri; without a pending item the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled when the dialog is no longer wanted or its view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null)
                return;
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                        : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // restore the scroll position once the layout is done
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A stream remembered in lastHtml is shown with empty metadata without
                    // fetching again.
                    if (hasNewHtml(item.uri)) {
                        // Keeping pendingItem set puts it in the bundle if the screen rotates
                        // during the fetch.
                        pendingItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackInfoListener() {
                            @Override
                            public void onTrackInfoUpdated(StreamMetadata info) {
                                showTrackInfo(item, info);
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    // A file's tags give its title, album, artist and year.
                    @Override
                    public void onTrackInfoUpdated(StreamMetadata info) {
                        onTrackInfo(info.title, info.album, info.artist, info.year);
                    }

                    // Tag results: an empty title falls back to the item's title, and the stream
                    // section is cleared.
                    public void onTrackInfo(final String title, final String album, final String artist,
                                            final String year) {
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler == null)
                            return;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                trackTitle = title != null && title.length() > 0 ? title : item.title;
                                trackAlbum = album;
                                trackArtist = artist;
                                trackYear = year;
                                trackShoutcast = "";
                                trackDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist folder when it is non-empty. Example:
                        // folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; an empty or null
                        // folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask urlTask = new StreamInfoTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Reached when no item is pending; the removal is posted so it runs after this call
            // returns.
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

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; repeat falls
     * back to the off entry for OFF and any other mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;
        MenuItem menuItem;
        Playlist.RepeatMode repeatMode;
        int repeatId;

        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                int shuffleId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = submenu.findItem(shuffleId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                repeatMode = getRepeatMode();
                repeatId = R.id.repeat_mode_off;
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
                MenuItem repeatItem = submenu.findItem(repeatId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs the waiting "set as" request once the storage permission is granted, for the row stored
     * in pendingItemIndex; a denied or cancelled prompt sets nothing, and the pending request is
     * cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For an expandable playlist, returning to the activity either expands again when the
     * manager's status is EXPANDED or reloads the saved file, at most a day old, when it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio622371_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 24 hours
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // pendingItem is saved only while set, and onCreate reads a missing key as null.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the info dialog is showing; otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service unless already bound or binding, registers the player, ringtone,
     * playlist and cache receivers with the local broadcast manager, so they only hear broadcasts
     * from this process, and binds the cache service. Each receiver is registered only while its
     * field is null, which onStop resets.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev731714.app796868.Audio622371.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622371.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622371.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622371.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // bind to the cache service
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // start.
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
        // Called before the binding completes, so it normally shows no_track until
        // playerConnection connects and refreshes the controls.
        updatePlayerControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services and unregisters every receiver, so that onStart can set all of them up
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio622371_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 is ignored; the text colour becomes the icon colour, and -1 there makes
     * applyThemeColors use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        int layoutResId = R.layout.audio_main;
        setContentView(layoutResId);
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
     * Installs playlists that Audio622371_PlaylistManager reports. LOADED and EXPANDED both apply
     * the stored modes, pass the playlist through syncServicePlaylist, redraw the list and icons,
     * and give it to the service when the service held the previous one; of the two only LOADED
     * saves it again and only EXPANDED ends the refresh progress. NOT_LOADED starts an expansion,
     * and an ERROR with status ERROR_EXPANDING ends the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622371.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service counts as holding this playlist unless it holds one with another id;
                // a service with no playlist counts too.
                boolean isPlaying = (service != null);
                if (isPlaying) {
                    Playlist servicePl = service.getPlaylist();
                    if (servicePl != null && !servicePl.hasSameId(playlist))
                        isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPl = Audio622371_PlaylistManager.getCurrentPlaylist();
                if (loadedPl != null) {
                    playlist = loadedPl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    savePlaylist();
                    if (isPlaying) {
                        service.setPlaylist(playlist);
                        service.playerType = 0;
                    }
                    updatePlayerControls();
                    // A paused track of the new playlist gets the blinking time, as in
                    // onServiceConnected.
                    if (service != null && isPlayingPlaylist()
                            && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A playlist file that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio622371.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlaying = (service != null);
                if (isPlaying) {
                    Playlist servicePl = service.getPlaylist();
                    if (servicePl != null && !servicePl.hasSameId(playlist))
                        isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist intentPl = Audio622371_PlaylistManager.getCurrentPlaylist();
                if (intentPl != null) {
                    playlist = intentPl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (isPlaying) {
                        service.setPlaylist(playlist);
                        service.playerType = 0;
                    }
                }
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev731714.app796868.Audio622371.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev731714.app796868.Audio622371.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file's records are checked against the files on disk; any other
            // change redraws the rows' cache state.
            if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
            else if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }
    /**
     * Registered in onStart and unregistered in onStop.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reads the activity's playlist and services through this reference from its
        // background thread.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Updates the controls from player broadcasts, but only while the service holds this playlist;
     * broadcasts about any other playlist are ignored, and TRACK_CHANGED needs no action here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateExtra = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title, the pause button and a zero time; Stopped resets
                // the bar and clears a shown title; Playing refreshes everything; Paused shows the
                // play button and starts blinking. The rows are redrawn after every state change.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    case Preparing:
                        if (service != null)
                            setTrackTitle(service.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        showTimeView();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showTimeView();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        showTimeView();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int pos = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty one is blanked while the player is
                // stopped and a title is shown, matching the Stopped handling above.
                if (trackTitle == null || trackTitle.length() == 0)
                    trackTitle = getString(R.string.no_track);
                else {
                    if (service != null && service.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        trackTitle = "";
                }
                setTrackTitle(trackTitle);
            }
            else if (!"com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.mivorio.dev731714.app796868.broadcast.ERROR".equals(intentAction)) {
                String msg = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist off the main thread and tells
     * onPostExecute whether anything changed, so the rows are redrawn once. With a player service
     * bound it also mirrors the service's state into the record of the track it plays and marks
     * stale playing records as stopped; without one it only checks downloads.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio622371 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // keepDownloads false treats every downloaded file as gone, so each record marked
                // complete is reset.
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isDownloaderEnabled();
                AudioService playerService = activity.service;
                if (playerService != null) {
                    // The current item only counts when the service holds this activity's
                    // playlist. Otherwise AudioItem.empty() is used, so no item matches it.
                    boolean serviceIsOurs = playlist.hasSameId(playerService.getPlaylist());
                    AudioItem servicePlaying = serviceIsOurs ? playerService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked before every item, so a cancelled sync stops between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String streamUri = item.uri;
                        boolean serviceIsPlaying = item.isSameTrack(servicePlaying);
                        // Example: a record marked downloaded whose file is missing gets
                        // setCompleted false; a record in state DOWNLOADED but not marked gets
                        // setCompleted true when its file is there, or state NONE when not. Both
                        // count as a change.
                        if (activity.cacheService.containsItem(streamUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(streamUri);
                            if (cacheItem.downloaded) {
                                if (!(keepDownloads && activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                    activity.cacheService.setCompleted(streamUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepDownloads && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                    activity.cacheService.setCompleted(streamUri, true);
                                }
                                else {
                                    activity.cacheService.setStatus(streamUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState fileState = cacheItem.state;
                            // With the downloader enabled, queued records of cacheable, non-live
                            // items go to queueDownload; a record still shown as playing or
                            // streaming becomes STOPPED unless it is the service's current track
                            // of this playlist.
                            if (autoQueue && fileState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.trackType.isLiveStream())
                                    activity.cacheService.queueDownload(item.uri);
                            } else if ((fileState == CacheItem.CacheState.PLAYING
                                            || fileState == CacheItem.CacheState.STREAMING)
                                       && (!serviceIsOurs || !serviceIsPlaying)) {
                                activity.cacheService.setStatus(streamUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's record follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused; this also runs for an item with no
                        // record yet.
                        if (serviceIsOurs && serviceIsPlaying) {
                            if (playerService.isPlaying()) {
                                if (playerService.isStreaming()) {
                                    activity.cacheService.setStatus(streamUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(streamUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (playerService.isPaused()) {
                                activity.cacheService.setStatus(streamUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the download reconciliation runs.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String streamUri = item.uri;
                        if (!activity.cacheService.containsItem(streamUri))
                            continue;
                        CacheItem cacheItem = activity.cacheService.getCacheItem(streamUri);
                        if (cacheItem.downloaded) {
                            if (keepDownloads && activity.isCachedFileOnDisk(cacheItem.fileName))
                                continue;
                            activity.cacheService.setCompleted(streamUri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            if (keepDownloads && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                activity.cacheService.setCompleted(streamUri, true);
                            } else {
                                activity.cacheService.setStatus(streamUri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task never redraws, so with startCacheSync cancelling older tasks only
            // the newest sync updates the rows.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
