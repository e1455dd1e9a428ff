/*
 * Shows an audio playlist in a RecyclerView with transport, shuffle and repeat controls, and
 * drives a bound AudioService by sending it started-service intents while listening to its local
 * broadcasts. The playlist is either built directly from resource arrays or produced by
 * Audio622001_PlaylistManager, which loads a JSON file or expands and saves the list and reports
 * back through PlaylistManagerReceiver. A separately bound AudioCacheService tracks downloads, and
 * CacheSyncTask reconciles its records with the files on disk and with the player's state. Row
 * context menus set ringtone, notification or alarm sounds through a chain of permission steps,
 * share a track, show track info through two managed dialogs, and control downloads. onStart binds
 * both services and registers the receivers, and onStop undoes all of it, so every field tied to a
 * binding or receiver is only meaningful between those calls.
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
 * Serves as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and onCreateContextMenu
 * with row positions.
 */
public class Audio622001 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;

    @SuppressWarnings("SameReturnValue")
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Static, so one checker instance is shared by every instance of this activity;
     * isParentReachable passes it this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource rather than code, so changing the
        // navigation parents means editing that array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622001_activity_title);
    }

    /**
     * Passed to StationNames.getName to build the fallback share text whenever a track yields no
     * description of its own.
     */
    int stationId = -1;

    /**
     * Remembers which sound setting (request codes 1 to 3) and which track were asked for while a
     * permission dialog or the system settings screen is open; the dialog callbacks,
     * onActivityResult and onRequestPermissionsResult read these fields rather than their own
     * arguments, and -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences.getPlaybackMode in every onStart, so the initial STREAM
     * value holds only until the first start.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    //region Request codes
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * Codes 1 to 3 are used both as the runtime permission request code and as the selector in
     * setSoundWithPermission and onRequestPermissionsResult, so they must stay distinct from each
     * other and from 50, which marks the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_GRANT_WRITE_SETTINGS = 50;
    //endregion

    //region String constants
    private static final String kLatestAudioBroadcastAction = "com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED";
    /**
     * Actions and extras pair up: the receiver registered in onStart filters on the actions and
     * reads the matching extras, and kTrackChangedBroadcastActionExtra is also reused as the
     * track-index extra on the play intents sent to the service.
     */
    private static final String kLatestAudioBroadcastActionExtra = "com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT";
    private static final String kPlayerStatesBroadcastAction = "com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED";
    private static final String kPlayerStatesBroadcastActionExtra = "com.mivorio.dev731714.app796868.extra.STATE";
    private static final String kErrorBroadcastAction = "com.mivorio.dev731714.app796868.broadcast.ERROR";
    private static final String kErrorBroadcastActionExtra = "com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE";
    private static final String kPositionChangedBroadcastAction = "com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED";
    private static final String kPositionChangedBroadcastActionExtra = "com.mivorio.dev731714.app796868.extra.SEEK_POSITION";
    private static final String kTrackChangedBroadcastAction = "com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED";
    private static final String kTrackChangedBroadcastActionExtra = "com.mivorio.dev731714.app796868.extra.TRACK_INDEX";

    /**
     * Put on play and start intents with the value 0; the same value is written to
     * audioService.playerType wherever this activity hands the service a playlist.
     */
    private static final String kPlayerTypeExtra = "com.mivorio.dev731714.app796868.extra.PLAYER_TYPE";

    /**
     * The first three keys go into the activity's own getPreferences file, written by
     * saveListPosition; the repeat and shuffle keys go into the named file from getPrefs and hold
     * enum names.
     */
    private static final String kSavedListIndex = "listIndex";
    private static final String kSavedPlayerState = "playerState";
    private static final String kSavedCurrentTrack = "currentTrack";
    private static final String kSavedRepeatMode = "REPEAT_MODE";
    private static final String kSavedShuffleMode = "PLAYLIST_MODE";

    /**
     * Broadcasts sent back by SetRingtoneService after a sound change; the type extra name is also
     * used when starting that service.
     */
    private static final String kSetRingtoneReceiverAction = "com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET";
    private static final String kSetRingtoneErrorAction = "com.mivorio.dev731714.app796868.SetRingtoneService.ERROR";
    private static final String kSetRingtoneTypeExtra = "com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Results of the playlist manager service: loaded, not loaded, saved, expanded and error, with
     * the error status carried as a PlaylistStatus name in kPlaylistManagerStatusExtra.
     */
    private static final String kPlaylistLoadedAction = "com.mivorio.dev731714.app796868.Audio622001.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String kPlaylistNotLoadedAction = "com.mivorio.dev731714.app796868.Audio622001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String kPlaylistSavedAction = "com.mivorio.dev731714.app796868.Audio622001.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String kPlaylistManagerErrorAction = "com.mivorio.dev731714.app796868.Audio622001.PlaylistManager.broadcast.ERROR";
    private static final String kPlaylistManagerStatusExtra = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
    private static final String kPlaylistExpandedAction = "com.mivorio.dev731714.app796868.Audio622001.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    //endregion
    private Toast toast = null;

    /**
     * Both colours start equal; applyTheme replaces activeColor, and it derives inactiveColor from
     * it whenever the toolbar theme attribute resolves.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called; onStart checks both so it never binds twice, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * cacheServiceBound holds the result of bindService, while audioCacheService stays null until
     * cacheConnection connects; code that talks to the cache checks the reference, not the flag.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private PlaylistLoadTask cacheClient;

    /**
     * These flags decide which context-menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them; shareActionEnabled decides whether the share item stays
     * in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    protected LinearLayoutManager layoutManager;
    /**
     * Replaced when the playlist manager reports a load or expansion, and swapped for the
     * service's own object in onServiceConnected when both share an id, so other code must not
     * assume this object stays the same.
     */
    private Playlist currentPlaylist;

    protected RecyclerView recyclerView;

    /**
     * Looked up lazily with findViewById and cached; onStop clears titleView and seekBar, and
     * playTrack clears titleView, so the next use looks them up again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;

    private ImageButton playButton, pauseButton;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it only when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Flipped on every tick of blinkTimer to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkOn = false;

    /**
     * At most one sync task is tracked; startCacheSync cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; it is null until
     * the first connection, so every use checks it first.
     */
    private AudioService audioService;

    //region Track Info feature variables
    private View trackInfoView;
    /**
     * Track info fields are written by showTrackInfo, read by onPrepareDialog for dialog 2, and
     * saved in onSaveInstanceState so the dialog can be redrawn after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * trackInfoItem is the track whose info is being fetched and stays non-null while the progress
     * dialog waits; trackInfoTask is the running fetch, kept so a cancelled progress dialog or
     * onDestroy can stop it.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Last live-stream URL whose fetch returned no metadata; while it matches, onPrepareDialog
     * skips the network and shows empty info at once. Volatile because it is written from a posted
     * Runnable and read in other callbacks.
     */
    volatile String lastFailedUrl;
    //endregion

    private boolean playlistExpandable;
    /**
     * autoPlayFirst is true only on a fresh start that did not come from a notification;
     * refreshList and onServiceConnected clear it once auto-play has been considered.
     * retainingConfig is cleared in onPause and set again in
     * onRetainCustomNonConfigurationInstance.
     */
    private boolean autoPlayFirst;
    private boolean retainingConfig;

    /**
     * refreshItem is the menu's refresh entry, or null when the menu has none; refreshSpinPending
     * records a spin request made before that entry existed; needRefreshAction decides whether the
     * entry is kept.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinPending = false;
    private boolean needRefreshAction = false;

    /**
     * True while the track info dialog should show data; cleared when the user closes or cancels
     * it, and saved across recreation.
     */
    boolean showingTrackInfo = false;

    /**
     * A handler object, used for deferring UI operations.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none; it wins over
     * autoPlayFirst and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found, so saved
     * state and the placeholder checks always see the latest value.
     */
    String statusText;

    //region Track Info feature code
    private String describeItem(AudioItem item) {
        // Builds "title (album, artist, year)" from only the parts that are present, appends the
        // URI for remote items, and falls back to the URI alone when there is no title; the result
        // is wrapped in the listening_to string, or is empty when nothing is known.
        String itemDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The branch order puts a comma only between parts that exist. For example, title
                // "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)", while
                // a title with no other parts gives just "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    itemDescription = title + " (";

                    if (hasAlbum) {
                        itemDescription += album;
                        if (hasArtist) {
                            itemDescription += ", " + artist;
                        }
                        if (hasYear) {
                            itemDescription += ", " + year;
                        }
                    } else if (hasArtist) {
                        itemDescription += artist;
                        if (hasYear) {
                            itemDescription += ", " + year;
                        }
                    } else if (hasYear) {
                        itemDescription += year;
                    }
                    itemDescription += ")";
                } else {
                    itemDescription = title;
                }
                // The title is non-empty in this branch, so the description is too and the URI is
                // always preceded by a space.
                if (item.isRemote()) {
                    itemDescription += (itemDescription.length() > 0 ? " " : "") + item.uri;
                }
            } else {
                String file = item.uri;
                if (file != null && file.length() > 0) {
                    itemDescription = item.uri;
                }
            }
        }
        // An empty return tells callers to substitute their own text; both share paths replace it
        // with the station name.
        return itemDescription.length() > 0 ? getString(R.string.listening_to, itemDescription) : "";
    }

    /**
     * If permission has not been granted to write external storage, tries to obtain
     * permission by asking user, then sets the sound.
     *
     * @param requestCode constant indicating what sound setting is to be made
     * @param itemIndex   index of track to use for setting sound
     */
    private void setSoundWithPermission(final int requestCode, final int itemIndex) {
        // Pending values are stored before any dialog or permission request, because the
        // asynchronous results read these fields rather than this method's arguments.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Without storage permission: if the system says a rationale is due, a confirm dialog
        // comes first and only its OK button requests the permission; otherwise the request goes
        // straight out. Either way the result arrives in onRequestPermissionsResult, which calls
        // setRingtone with pendingItemIndex.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Check Permissions at Runtime
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Display UI and wait for user interaction
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonClicked) {
                        switch (buttonClicked) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio622001.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel and any other button drop the pending request, so a later
                                // permission result cannot act on a stale track.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio622001.this,
                        new String[]{permission},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Permission is already held, so the sound is set at once and the pending values
                // are cleared right after; request codes outside 1 to 3 do nothing.
                case REQUEST_SET_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist from its JSON file, passing an age
     * limit in milliseconds; callers pass 24 * 60 * 60 * 1000 = 86,400,000 or 0. The outcome
     * arrives as a loaded or not-loaded broadcast, and not-loaded starts an expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent svc = new Intent("com.mivorio.dev731714.app796868.Audio622001.PlaylistManager.action.LOAD",
                null, this, Audio622001_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622001_playlist.json");
        svc.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(svc);
    }

    /**
     * Called from the track info tasks' listeners; clearing trackInfoTask and trackInfoItem first
     * means a late cancel of the progress dialog finds nothing to cancel. The dialog work is
     * posted to the handler, which was created with the activity.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
                    removeDialog(3);

                    // StreamMetadata.empty() is compared by identity. It is the marker for no
                    // metadata, so only the title and description are shown; a file's metadata
                    // carries its tags.
                    boolean hasInfo = info != null && info != StreamMetadata.empty();
                    // Live streams with real metadata show the item title, a blank line and the
                    // song title, plus a block of status, listener counts and bitrate lines. For
                    // example, title "Radio" and song "Tune" give "Radio", an empty line, then
                    // "Tune"; an empty song title leaves just "Radio".
                    if (hasInfo && item.trackType.isLiveStream()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0)
                                ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                        StringBuilder sb = new StringBuilder();
                        // A non-zero status selects the online text, and zero selects offline.
                        sb.append(getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year come only from real metadata; the empty marker and
                    // null both give empty strings, which onPrepareDialog hides.
                    trackInfoArtist = hasInfo ? info.artist : "";
                    trackInfoAlbum = hasInfo ? info.album : "";
                    trackInfoYear = hasInfo ? info.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // A live stream that yielded no metadata has its URL recorded, so the next
                    // info request for it skips the fetch; the check avoids rewriting a URL that
                    // is already stored.
                    if (!hasInfo && item.trackType.isLiveStream() && isNewBadUrl(item.uri)) {
                        lastFailedUrl = item.uri;
                    }
                }
            });
        }
    }
    //endregion

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL restores the plain shuffle drawable with the inactive tint, while SHUFFLE
        // only changes the tint to activeColor and keeps the current drawable. Nothing happens
        // when the view is absent.
        ImageButton indicatorShuffle;
        indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        int indicatorColor;
        if (indicatorShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = inactiveColor;
                    break;
                case SHUFFLE:
                    indicatorColor = activeColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = inactiveColor;
                    indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
            indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The new mode is applied to the local playlist, then to the service's playlist, then to the
     * icon, and is finally stored in preferences, where currentShuffleMode reads it first; so the
     * stored value outranks any playlist's own mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        // The local playlist is shuffled first. The service's playlist is reshuffled only when
        // there is no local playlist or isSameInstance reports another object than it.
        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean different = currentPlaylist != null ? !(svcPlaylist.isSameInstance(currentPlaylist)) : true;
                if (different) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored as the enum name and read back with valueOf, so renaming a ShuffleMode
                // constant would make reading an older stored value throw.
                prefsEditor.putString(kSavedShuffleMode, shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with the
        // active tint, and ALL_TRACKS the repeat icon with the active tint; the final
        // setColorFilter decides the tint that remains.
        ImageView indicatorRepeat;
        indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        int indicatorColor;
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = activeColor;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    indicatorColor = activeColor;
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = inactiveColor;
                    indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
            indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first so its own repeat handling changes at once, then the local
     * playlist; the mode is stored the same way as shuffle, so currentRepeatMode returns it from
     * then on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(kSavedRepeatMode, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // OK and Cancel share one click listener, which tells them apart by the button constant;
        // the cancel listener covers closing the dialog without a button, such as the back key.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when playing is true and the
     * service is playing this activity's playlist, so playback of another playlist still shows
     * play here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean show = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** True if the cached file exists on disk. */
    private boolean isCachedFileAvailable(String fileName) {
        // Resolves the name through the cache service's getFilePath and checks the file system;
        // false when the service is not bound or the name is null or empty. CacheSyncTask calls
        // this from its worker thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URL other than the last failed one. For example, with lastFailedUrl
     * "a", "a" gives false and "b" gives true; null always gives false.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Displays a confirmation dialog to allow user to grant WriteSettings permission.
     *
     * @param requestCode constant indicating what sound setting is to be made
     * @param itemIndex   index of track to use for setting sound
     */
    private void showWriteSettingsPermission(final int requestCode, final int itemIndex) {
        // OK opens the system screen for changing system settings for this package; when the user
        // returns, onActivityResult with code 50 checks canWriteSettings again and continues with
        // the pending request.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int buttonClicked) {
                switch (buttonClicked) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                        startActivityForResult(intent, REQUEST_GRANT_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /** Hands the service's current track and player state over to the given playlist, then gives it to the service. */
    private void adoptServicePlaylistState(Playlist playlist) {
        // With no service playlist, the given playlist is simply handed over. If the service holds
        // a playlist equal to currentPlaylist, only the player state is copied before the
        // handover. A service playlist with a different id returns early and the service is left
        // alone.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.hasSameId(playlist)) {
                        return;
                    }
                    // Same id: the service's current index is kept when it still points at the
                    // service's current item; otherwise the item is searched in the new playlist
                    // by item and then by URI. For example, a reordered list with the playing URI
                    // at row 4 gets index 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end leaves the playlist's own current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state keeps the row markers right after the playlist object
                // is replaced.
                playlist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
        }
    }

    /**
     * One Toast object is reused and its text updated, rather than creating a new toast for each
     * message; null or empty messages are ignored.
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

    private void applyTheme(int themeColor) {
        // -1 means no colour was supplied, so the toolbar theme's control colour is used; if that
        // theme attribute does not resolve, activeColor keeps its previous value. onCreate passes
        // -1 and onToolbarSwatchReady passes its default colour.
        if (themeColor == -1) {
            int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, toolbarTheme));
                activeColor = themeColor;
            }
        } else {
            activeColor = themeColor;
        }
        // inactiveColor equals activeColor unless the toolbar theme yields a derived inactive
        // colour.
        inactiveColor = activeColor;
        int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playIcon = ((ImageView) findViewById(R.id.play));
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = ((ImageView) findViewById(R.id.pause));
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleLabel = ((TextView) findViewById(R.id.track_title));
        if (titleLabel != null) {
            titleLabel.setTextColor(activeColor);
        }

        TextView timeCurrentLabel = ((TextView) findViewById(R.id.time_current));
        if (timeCurrentLabel != null) {
            timeCurrentLabel.setTextColor(activeColor);
        }

        ImageView prevIcon = ((ImageView) findViewById(R.id.prev));
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = ((ImageView) findViewById(R.id.next));
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat icons get the inactive tint here; updateModeIndicators later
        // re-tints them for their actual modes.
        ImageView shuffleIcon = ((ImageView) findViewById(R.id.indicator_shuffle));
        if(shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = ((ImageView) findViewById(R.id.indicator_repeat));
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalLabel = ((TextView) findViewById(R.id.time_total));
        if (timeTotalLabel != null) {
            timeTotalLabel.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid with an item,
     * item not a live stream, and ringtone requested only on a phone. The actual change is done by
     * SetRingtoneService, which receives the item, the playlist folder and the type.
     */
    private void setRingtone(int item, int type) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;

            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(item)) {
                    audioItem = currentPlaylist.getItem(item);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent svc = new Intent(this, SetRingtoneService.class);
                        svc.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", audioItem);
                        svc.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        svc.putExtra(kSetRingtoneTypeExtra, type);
                        startService(svc);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /** Shows total time for track. */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * The playlist's current index is set before the item is read from the adapter; if the adapter
     * has no item or the service is not bound, nothing is sent, but the index change stays.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 0;
                audioService.setAutoResume(false);
                // Auto-resume is turned off and the play intent carries the row index, so the
                // service starts this row.
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra(Audio622001.kTrackChangedBroadcastActionExtra, position);
                startService(intent);
                // Clearing the cached title view makes the next setTrackTitle look it up again.
                titleView = null;
                // When not yet bound, binding with the same intent makes onServiceConnected
                // refresh the UI; when bound, it is refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /** Shows current time for current track. */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    //region Action callbacks
    @Override
    public void onItemClick(int position) {
        // Negative positions are dropped, which covers RecyclerView's NO_POSITION of -1.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id selects the action and the item id carries the row position, which
        // onContextItemSelected reads back. Group 6 is added only for a real item, and the
        // ringtone entry only on phones.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play hands the service this playlist and starts the current index, or 0 when there is no
        // playlist, and does nothing while the service is unbound; pause and stop are sent
        // straight to the service.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                    intent.putExtra(Audio622001.kTrackChangedBroadcastActionExtra, trackIndex);
                    intent.putExtra(Audio622001.kPlayerTypeExtra, 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist guarantees audioService is non-null. When the service
                // plays another playlist, previous and next only move this playlist's index and
                // redraw the rows, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the effective mode,
                // which comes from preferences first.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track position, because onCreateContextMenu passes the
        // position as the itemId. The group id selects the action.
        int index = item.getItemId();
        // Groups 1 to 3 need two permissions: on API 23 and later the system write-settings
        // permission is checked first, and only then the storage permission through
        // setSoundWithPermission.
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_RINGTONE, index);
                        } else {
                            showWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_NOTIFICATION, index);
                        } else {
                            showWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_ALARM, index);
                        } else {
                            showWriteSettingsPermission(REQUEST_SET_ALARM, index);
                        }
                    }
                    break;
                case 4: // share
                    // A track with no description falls back to the station name, and the share
                    // sheet opens only when an intent was built.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (currentPlaylist != null) {
                            AudioItem currentItem = currentPlaylist.getItem(index);
                            if (currentItem != null) {
                                String shareText = describeItem(currentItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
                case 6: // track info
                    // Setting trackInfoItem before showDialog(3) matters, because onPrepareDialog
                    // for the progress dialog reads it to start the fetch.
                    if (currentPlaylist != null) {
                        AudioItem currentItem = currentPlaylist.getItem(index);
                        if (currentItem != null) {
                            trackInfoItem = currentItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download then play: a PendingIntent that later tells AudioService to play this
                // row is given to the cache service. It carries the playlist id, the manager's
                // action prefix, the title and a second PendingIntent that reloads the playlist
                // file.
                case 11: // download, then play
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next(),
                            // because PendingIntent matching ignores extras, and a reused code
                            // with an equal intent would return an earlier PendingIntent with its
                            // old extras.
                            int requestCode = RequestCodes.next();
                            Intent serviceIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            serviceIntent.putExtra(Audio622001.kTrackChangedBroadcastActionExtra, index);
                            serviceIntent.putExtra(Audio622001.kPlayerTypeExtra, 0);
                            if (currentPlaylist != null) {
                                serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio622001_PlaylistManager.getActionPrefix());
                            String itemTitle = audioItem.title;
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", itemTitle);
                            }
                            Intent playlistReloadIntent = Audio622001_PlaylistManager.createLoadIntent(this, "Audio622001_playlist.json");
                            serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistReloadIntent, 0));
                            PendingIntent playTrackIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (playTrackIntent != null) {
                                // A bound cache service is called directly; otherwise a
                                // started-service DOWNLOAD intent carries the URI, the autoplay
                                // flag and the play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playTrackIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", playTrackIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download: the same cacheability and live-stream checks, queued on the
                // bound service or sent as a DOWNLOAD intent with autoplay off.
                case 12: // download
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; while it is unbound the selection does
                // nothing.
                case 13: // cancel download
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15: // play
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track; otherwise the selection is ignored.
                case 16: // pause
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.hasSameId(audioService.getPlaylist()) && currentPlaylist.isCurrent(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.hasSameId(audioService.getPlaylist()) && currentPlaylist.isCurrent(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Back to start: for the playing row, the player seeks to 0 and the stored
                // position is reset; for any other row, only the cache service's stored position
                // is reset. The rows are redrawn only when one of these happened.
                case 18: // back to start
                    if (audioService != null && currentPlaylist != null) {
                        boolean changed = false;
                        if (currentPlaylist.hasSameId(audioService.getPlaylist()) && currentPlaylist.isCurrent(index)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(currentPlaylist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(currentPlaylist.getUri(index), 0);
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
                case 19: // delete cached file
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group reports the item as handled, even when its checks stopped it from
            // doing anything.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_GRANT_WRITE_SETTINGS) {
            // After the settings screen the permission is checked again; when granted and a
            // request is still pending, the flow continues to the storage-permission step, and
            // when refused the pending request is dropped.
            if (canWriteSettings()) {
                // We got permission. Do whatever is required with ringtone/notification/alarm
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                // Permission was not granted
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    //endregion

    //region Lifecycle overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is fetched first because the receivers registered in onStart
        // depend on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622001_activity_title);

        // The controls layout is inflated into the stub; with NO_ID the inflated root keeps the id
        // from its own layout instead of taking one from the stub.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Every control lookup is null-checked, so a layout without some control still starts; the
        // play and pause buttons are cached for updatePlayButtons.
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

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // Get a handle to the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Using this setting improves performance if the RecyclerView does not
        // change size.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hasTrackInfo;
        // Restoring track info state: a saved trackInfoItem means a fetch was under way, which
        // counts as track info even when the dialog itself was not yet showing.
        if (savedInstanceState != null) {
            hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status text is shown again at once, before any service connection.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh spinner state and expandability come back from saved state, so a recreated
            // activity with a busy manager keeps its refresh action.
            refreshSpinPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasTrackInfo = false;
        }

        boolean fromNotification = false;
        // autoPlayTrack comes from the launch intent; autoPlayFirst is true only on a first start
        // that did not come from a notification.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from its file and a fixed one
        // is built directly from the resource arrays; when busy, the activity waits for the
        // manager's broadcasts.
        if (!Audio622001_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio622001_track_types, R.array.Audio622001_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The age limit is 86,400,000 ms on a normal start and 0 when track info was
                // showing or being fetched before recreation.
                startPlaylistLoad(!showingTrackInfo && !hasTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // Build the playlist directly from the app's resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.templateName = "Audio622001/playlist_41";

                expander = expander.fromResources(this,
                        R.array.Audio622001_track_files,
                        R.array.Audio622001_track_titles,
                        R.array.Audio622001_track_descriptions,
                        R.array.Audio622001_track_types);
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.activityClassName = getClass().getName();

                // The directly built playlist is shown at once; refreshList also starts the cache
                // sync and any pending auto-play.
                currentPlaylist = expander.build();

                refreshList();
            }
        } else {
            // The playlist manager is busy; just show a spinning refresh action if it is expanding.
            if (savedInstanceState == null) {
                // On a fresh start the refresh action depends on expandability; after recreation
                // these values came from the saved state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio622001_track_types, R.array.Audio622001_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the options menu does not exist yet, startRefreshing only sets
            // refreshSpinPending, and onCreateOptionsMenu starts the spinner later.
            if (Audio622001_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The colours are applied once with -1, and again once the toolbar swatch is ready.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        // These are managed dialogs: the platform calls onCreateDialog once per id and
        // onPrepareDialog on every showDialog, so the contents are filled in onPrepareDialog.
        switch (dialogId) {
            case 2:
                // Track Info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Both OK and cancel clear showingTrackInfo, so the dialog is neither
                        // refilled nor restored afterwards.
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            case 3:
                // Track Info progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request builds a new one; with no task, as after
                        // showTrackInfo has run, nothing changes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share becomes a permanent toolbar action when enabled and is removed otherwise; refresh
        // is kept only when the playlist is expandable, and a spin requested earlier starts here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {

            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinPending) {
                startRefreshing();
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

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The track info fetch is cancelled and the service reference dropped; unbinding itself
        // already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean retval = false;
        // retval stays false for the shuffle items, so super.onOptionsItemSelected is also called
        // for them, while the repeat items count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                retval = true;
                break;
            // Shows a "no current track" toast and nothing more.
            case R.id.goto_current_track:
                retval = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved before the expansion so the rebuilt list can scroll
                // back to it.
                saveListPosition();
                startExpandPlaylist();
                retval = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String shareText = "";
                // When the service is prepared, the share text is its now-playing text, unless
                // that is the "no track" placeholder, followed by the URI for remote items;
                // otherwise the playlist's current item is described.
                boolean needRadioText = (audioService == null) || !audioService.isPrepared();
                if (!needRadioText) {
                    String radioText = audioService.getNowPlayingText();
                    if (radioText != null && radioText.length() > 0 && !radioText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, radioText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        shareText = describeItem(currentPlaylist.getCurrentItem());
                    }
                }
                // Nothing known about the track: the station name is shared instead, so the share
                // sheet always has text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                retval = true;
                break;
            default:
                // If we did NOT handle it, we will return false
                break;
        }
        if (!retval) {
            retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    // Saves the list position and player state so they can be retrieved when the user returns
    @Override
    public void onPause() {
        // Saving in onPause keeps the list position and player state even when the process is
        // killed later.
        super.onPause();

        saveListPosition();

        // Any config change sets this back to true in onRetainCustomNonConfigurationInstance,
        // which runs after onPause.
        retainingConfig = false; // assume not unless onRetainCustomNonConfigurationInstance confirms
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2: the title falls back to a "no title" string, and each of artist, album, year,
        // stream info and description shows its heading, divider line and text only when its value
        // is non-empty, and hides all three otherwise.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleLabel = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleLabel != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleLabel.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistLabel = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistLabel != null) {
                            artistLabel.setText(trackInfoArtist);
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumLabel = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumLabel != null) {
                            albumLabel.setText(trackInfoAlbum);
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearLabel = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearLabel != null) {
                            yearLabel.setText(trackInfoYear);
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastLabel = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setText(trackInfoShoutcast);
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionLabel = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLabel != null) {
                            descriptionLabel.setText(trackInfoDescription);
                            descriptionLabel.setVisibility(View.VISIBLE);
                            // The saved scroll position is applied in a posted Runnable, so it
                            // runs after the new description text has been laid out.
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
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Always start the track info task from here
            final AudioItem item = trackInfoItem;
            // Dialog 3 starts the fetch: live streams go through ShoutcastInfoTask unless the URL
            // is the last failed one; files packed in the app go through AssetInfoTask, and other
            // files through StreamInfoTask. Each listener passes its result to showTrackInfo.
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isNewBadUrl(item.uri)) {
                        trackInfoItem = item;
                        TrackInfoListener processor = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoUpdated(StreamMetadata info) {
                                showTrackInfo(item, info);
                            }
                        };

                        ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(processor);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        // Just display what we have
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener processor = new TrackInfoListener() {
                        @Override
                        public void onTrackInfoUpdated(StreamMetadata info) {
                            showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(processor);
                        trackInfoTask = assetInfoTask;
                        // Track info for audio contained within the APK
                        try {
                            String fileName = item.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            // Asset path: folder "audio" and file "a.mp3" give "audio/a.mp3",
                            // while a null or empty folder gives just "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the state is cleared and empty info
                            // is shown through the handler, so the progress dialog does not stay
                            // open.
                            trackInfoTask = null;
                            trackInfoItem = null;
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
                        StreamInfoTask streamInfoTask = new StreamInfoTask(processor);
                        trackInfoTask = streamInfoTask;
                        // Track info for an audio file hosted online
                        streamInfoTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, removal of the progress dialog is deferred through the
                // handler until the current showDialog call has finished.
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the shuffle and repeat radio items that match the effective modes each time the
        // menu is shown, so they reflect changes made with the indicator buttons.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleModel = currentShuffleMode();
                int id = (shuffleModel == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatModel = currentRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatModel) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1 to 3 map to the three sound types and act only when the first result is a grant;
        // other codes go to super. The pending values are cleared afterwards in every case.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
    //endregion

    //region Lifecycle callbacks
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are rechecked: the manager's stored status decides between
        // expanding again, for EXPANDED, and loading the saved file with a 24-hour limit, for
        // SAVED.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio622001_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startExpandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Stops the blinking of the current time view and shows it again. */
    private void resetBlink() {
        // Stops the blinking and forces the label visible, so it never stays hidden after playback
        // resumes or stops.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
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
        // Marks that the activity is being kept across a config change; onPause cleared the flag
        // before this runs.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // trackInfoItem is saved only while a fetch is pending; its presence is what makes
        // onCreate treat track info as active.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise the last known value is saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; bindRequested is set before
        // the call so a second onStart before the connection arrives does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(Audio622001.kPlayerTypeExtra, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, which keeps repeated onStart
        // calls from registering duplicates.
        if (audioServiceReceiver == null) {
            IntentFilter theFilter = new IntentFilter(kPlayerStatesBroadcastAction);
            theFilter.addAction(kLatestAudioBroadcastAction);
            theFilter.addAction(kPositionChangedBroadcastAction);
            theFilter.addAction(kTrackChangedBroadcastAction);
            theFilter.addAction(kErrorBroadcastAction);
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                LocalBroadcastManager broadMan = localBroadcastManager;
                broadMan.registerReceiver(audioServiceReceiver, theFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter theFilter = new IntentFilter(kSetRingtoneReceiverAction);
            theFilter.addAction(kSetRingtoneErrorAction);
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                LocalBroadcastManager broadMan = localBroadcastManager;
                broadMan.registerReceiver(setRingtoneReceiver, theFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter theFilter = new IntentFilter(kPlaylistLoadedAction);
            theFilter.addAction(kPlaylistNotLoadedAction);
            theFilter.addAction(kPlaylistSavedAction);
            theFilter.addAction(kPlaylistExpandedAction);
            theFilter.addAction(kPlaylistManagerErrorAction);
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                LocalBroadcastManager broadMan = localBroadcastManager;
                broadMan.registerReceiver(playlistManagerReceiver, theFilter);
            }
        }

        // bind to the cache service
        if (!cacheServiceBound) {
            // The flag takes the return value of bindService, so a failed bind leaves it false and
            // onStop skips the unbind.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
                    null,
                    this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Cache status, download, delete and load broadcasts all go to AudioCacheServiceReceiver.
        if (audioCacheServiceReceiver == null) {
            IntentFilter theFilter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            theFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            theFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            theFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, theFilter);
        }

        // If the service has not connected yet, this shows the reset state; onServiceConnected
        // calls it again once connected.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written to its file on stop, unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Audio622001_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also happens when only a bind was requested, because bindService registered
        // the connection even if onServiceConnected never ran.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            LocalBroadcastManager broadMan = localBroadcastManager;
            broadMan.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            LocalBroadcastManager broadMan = localBroadcastManager;
            broadMan.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            LocalBroadcastManager broadMan = localBroadcastManager;
            broadMan.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The cached views are dropped so the next start looks them up afresh; the spinner is
        // stopped because its broadcasts will no longer arrive.
        titleView = null;
        seekBar = null;

        stopRefreshing();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {
        // -1 means no swatch colour was found, and the controls' background is then left as it is;
        // the default colour is applied to the controls either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout background = (LinearLayout) findViewById(R.id.music_controls);
            if (background != null) {
                background.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(defaultColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }
    //endregion

    //region ServiceConnection implementation
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder gives the service object directly; serviceBound is set before the UI
            // update so the checks that follow see the connection.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            // A service paused on this playlist starts the current-time blink right away.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist with the same id is adopted as the activity's own object, so
                // both share the current index and state; a service with no playlist or an empty
                // one receives this playlist; a different id leaves both alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.hasSameId(servicePlaylist)) {
                        // Adopt the service's copy of the same playlist
                        currentPlaylist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no usable playlist; give it ours
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play is allowed when the service is stopped, or paused on a different
                // playlist. For example, paused on playlist X while this activity shows Y gives
                // true, and paused on Y gives false.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !currentPlaylist.hasSameId(audioService.getPlaylist()));
                // refreshList holds the same auto-play logic; whichever of the two runs with both
                // a playlist and a service performs it, and the flags are cleared even when
                // playback is not allowed, so it happens at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, one cache file is selected and a second is loaded and merged by name; the
     * adapter gets the service so rows can show cache state, and a sync run checks the records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio622001_cache.dat");

            // the rows show the tracks' cache state
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Dropping the reference makes every cache call fall back to the started-service
            // intents or do nothing.
            audioCacheService = null;
            cacheClient = null;
        }
    };
    //endregion

    /** Toggles the visibility of the current time view while paused. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the label between visible and invisible; resetBlink stops the timer
            // and forces the label visible.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    //region BroadcastReceiver Tasks
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, android.content.Intent intent) {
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
     * Non-null only while registered, set in onStart and cleared in onStop.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /** Starts a new CacheSyncTask; one still running is cancelled first. */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // The activity is assigned before execute because doInBackground reads activity fields;
        // the cancelled task stops at its next isCancelled check between tracks.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Reconciles the cache records of the current playlist on a worker thread: it fixes completed
     * flags against the files on disk and, when the player is bound, queues automatic downloads
     * and sets the playing status of each track. It returns whether anything changed so the rows
     * can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio622001 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloaderEnabled();

                AudioService playerService = activity.audioService;
                if (playerService != null) {
                    boolean playlistIsCurrent = playlist.hasSameId(playerService.getPlaylist());
                    // When the service plays a different playlist, the empty item matches no row,
                    // so no track here counts as current.
                    AudioItem currentTrack = playlistIsCurrent ? playerService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();

                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;

                            boolean curr = audioItem.isSameTrack(currentTrack);

                            if (activity.audioCacheService.containsItem(audioUrl)) {
                                // Important to do this first, since it may change the status below
                                CacheItem item = activity.audioCacheService.getCacheItem(audioUrl);
                                // A record marked downloaded loses that mark when caching is off
                                // or its file is missing; a record in the DOWNLOADED state without
                                // the mark gains it when the file exists, or is reset to NONE.
                                if (item.downloaded) {
                                    if (!(keepCache && activity.isCachedFileAvailable(item.fileName))) {
                                        activity.audioCacheService.setCompleted(audioUrl, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setCompleted(audioUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = item.state;
                                // With automatic downloads on, queued records are handed to
                                // queueDownload; any record still shown as playing or streaming
                                // that is not the service's current track is set to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsCurrent || !curr)) {
                                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status mirrors the player: playing and streaming
                            // gives STREAMING, playing from a file gives PLAYING, paused gives
                            // PAUSED, and any other state leaves the record unchanged.
                            if (playlistIsCurrent && curr) {
                                CacheItem.CacheState status;
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!playerService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(audioUrl, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded-file checks run; records that
                    // already match the disk are skipped with continue, so only real changes mark
                    // the result.
                    int trackCount = playlist.size();

                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            if (activity.audioCacheService.containsItem(audioUrl)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(audioUrl);
                                if (item.downloaded) {
                                    if (keepCache && activity.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCompleted(audioUrl, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCache && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setCompleted(audioUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed into the Object result and unboxed again in onPostExecute.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean ok = (Boolean) result;
            // The rows are redrawn only for a finished task that changed something.
            if (!isCancelled() && ok && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();

            if (!Audio622001.kSetRingtoneReceiverAction.equals(action)) {
                Audio622001.kSetRingtoneErrorAction.equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results: a load or an expansion replaces the current playlist while
     * keeping the effective repeat and shuffle modes, a failed load starts an expansion, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if (Audio622001.kPlaylistLoadedAction.equals(action)) {
                boolean updateService = true;
                // Because && binds tighter than ||, the service is updated unless it is missing or
                // holds a playlist with a different id from the one being replaced; a service with
                // no playlist is updated.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(currentPlaylist)) {
                    updateService = false;
                }
                // The modes are read before currentPlaylist is replaced, because currentRepeatMode
                // and currentShuffleMode can fall back on it.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist playlist = Audio622001_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;

                    // restore repeat mode and shuffle, so the options are not lost by loading
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Taking over the service's current track and state comes before refreshList,
                    // so the redrawn rows already mark the playing track.
                    adoptServicePlaylistState(currentPlaylist);

                    refreshList();

                    updateModeIndicators();

                    // A freshly loaded playlist is written back to its file straight away.
                    savePlaylistToFile();

                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if (Audio622001.kPlaylistNotLoadedAction.equals(action)) {
                // No usable file: an expansion rebuilds the playlist, and its result comes back as
                // an expanded broadcast.
                startExpandPlaylist();
            } else if (Audio622001.kPlaylistExpandedAction.equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(currentPlaylist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist playlist = Audio622001_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;

                    // restore repeat mode and shuffle, so the options are not lost by expanding
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    adoptServicePlaylistState(currentPlaylist);

                    refreshList();

                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner is stopped even when the manager returned no playlist.
                stopRefreshing();
            } else if (!Audio622001.kPlaylistSavedAction.equals(action)
                    && Audio622001.kPlaylistManagerErrorAction.equals(action)) {
                String errorString = intent.getStringExtra(Audio622001.kPlaylistManagerStatusExtra);
                if (errorString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from the service's broadcasts, ignoring all of them while the service
     * plays a different playlist. State changes adjust the buttons, seek bar and blink, and then
     * redraw the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if (kPlayerStatesBroadcastAction.equals(action)) {
                String stateName = intent.getStringExtra(kPlayerStatesBroadcastActionExtra);
                intent.getIntExtra(kPlayerTypeExtra, 0);
                // valueOf throws for a missing or unknown state name, so the service must send a
                // PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing shows the pause button and zeroes the position right away,
                        // before playback actually starts.
                        updatePlayButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Stopped looks up the seek bar if needed, zeroes it, and clears the title
                        // unless the "no track" placeholder is already shown.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayButtons(false);
                        resetBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (kPositionChangedBroadcastAction.equals(action)) {
                // Position updates are skipped until the seek bar has been cached by
                // updatePlaybackUi or the Stopped branch.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(kPositionChangedBroadcastActionExtra, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if (kLatestAudioBroadcastAction.equals(action)) {
                String latestAudioText = intent.getStringExtra(kLatestAudioBroadcastActionExtra);
                if (latestAudioText != null && latestAudioText.length() != 0) {
                    // Non-empty text is blanked when the service is stopped and a real title is
                    // shown, so a late update cannot bring back a stopped track's title; empty
                    // text becomes the "no track" placeholder.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        latestAudioText = "";
                    }
                } else {
                    latestAudioText = getString(R.string.no_track);
                }
                setTrackTitle(latestAudioText);
            } else if (!kTrackChangedBroadcastAction.equals(action) && kErrorBroadcastAction.equals(action)) {
                // Errors replace the title text; track-change broadcasts fall through this chain
                // without any effect.
                String errorText = intent.getStringExtra(kErrorBroadcastActionExtra);
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    //endregion

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so saved state and the placeholder
        // checks see the latest title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    //region Methods
    private void startExpandPlaylist() {
        // Builds a playlist from the template with the effective modes, stores it as the manager's
        // current playlist, then starts the EXPAND action with the resource array ids and the file
        // name, asking for the result to be saved; the spinner runs until the expanded or error
        // broadcast arrives.
        Intent startIntent = new Intent("com.mivorio.dev731714.app796868.Audio622001.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio622001_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.templateName = "Audio622001/playlist_41";

        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio622001_PlaylistManager.setCurrentPlaylist(expander.build());

        startIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622001_track_files);
        startIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622001_track_titles);
        startIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622001_track_descriptions);
        startIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622001_track_types);

        // Expand, then store the resulting playlist to the playlist file.
        startIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622001_playlist.json");
        startIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(startIntent);

        startRefreshing();
    }

    private void refreshList() {
        // Before onCreate has found the RecyclerView there is nothing to refresh.
        if (this.recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity for its callbacks; later calls
        // only swap the playlist, which keeps the adapter and its listeners.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audio622001));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        // Every new playlist gets a cache sync, and the scroll position saved by saveListPosition
        // is restored.
        startCacheSync();

        restoreListPosition();

        // The same auto-play rule as onServiceConnected; both places clear the flags so only the
        // first of them with a playlist and a service can start playback.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceIsPlaying = currentPlaylist.hasSameId(audioService.getPlaylist());
                // Precedence reads as stopped, or paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !serviceIsPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean serviceIsPlaying = currentPlaylist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !serviceIsPlaying) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(currentShuffleMode());
        updateRepeatIndicator(currentRepeatMode());
    }
    //endregion

    //region Convenience methods
    private SharedPreferences getPrefs() {
        // A named preferences file for the repeat and shuffle modes, separate from the activity's
        // own getPreferences file used for the list position.
        return getSharedPreferences(
                "com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode currentRepeatMode() {
        // The saved preference wins; otherwise fall back to the playlist, then the service.
        Playlist.RepeatMode storedMode = savedRepeatMode();
        // savedRepeatMode falls back to the name of OFF and so returns non-null whenever the
        // preferences file is available; the playlist and service fallbacks are reached only when
        // getPrefs returns null.
        if (storedMode == null) {
            if (currentPlaylist != null) {
                storedMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                storedMode = audioService.getRepeatMode();
            } else {
                storedMode = Playlist.RepeatMode.OFF;
            }
        }
        return storedMode;
    }

    /**
     * Same order as currentRepeatMode: the stored mode, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String repeatActionName = prefs.getString(kSavedRepeatMode,
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that no longer matches a
            // constant.
            mode = Playlist.RepeatMode.valueOf(repeatActionName);
        }
        return mode;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String shuffleActionName = prefs.getString(kSavedShuffleMode,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleActionName);
        }
        return mode;
    }

    private void restoreListPosition() {
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            // Defaults to row 0 when nothing was saved; scrollToPosition tolerates an index beyond
            // a shorter list.
            int savedIndex = sharedPrefs.getInt(kSavedListIndex, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(kSavedListIndex, listIndex);

                    if (currentPlaylist != null) {
                        // The player state and current index are saved alongside the scroll
                        // position whenever a playlist exists.
                        prefsEditor.putString(kSavedPlayerState, currentPlaylist.playerState.name());
                        prefsEditor.putInt(kSavedCurrentTrack, currentPlaylist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /** True if the audio service is playing from this activity's playlist. */
    private boolean isPlayingCurrentPlaylist() {
        // Compares playlists by id rather than by object, so a reloaded copy of the same playlist
        // still counts as current.
        return audioService != null
                && currentPlaylist != null
                && currentPlaylist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Only applies to APIs 23+.
     *
     * @return True if the app may modify system settings.
     */
    private boolean canWriteSettings() {
        // Before API 23 there is no separate system-settings permission, so true is returned.
        boolean retval = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        }
        return retval;
    }

    /**
     * @return true if the device has telephony, or its type cannot be determined
     */
    private boolean isPhoneDevice() {
        // A missing TelephonyManager counts as a phone, so only a device that reports
        // PHONE_TYPE_NONE is treated as lacking telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * @return true if the external storage is mounted
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only or absent storage gives false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the refresh item present, its action view is expanded now; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinPending = false;
        } else {
            refreshSpinPending = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a later menu creation does not start a
     * stale spinner.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinPending = false;
    }

    /**
     * The seek bar is looked up again on every call. When the service plays this playlist, the
     * bar, the times and the title follow the service; otherwise everything resets to "0:00", the
     * "no track" placeholder and the play button.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // Before the service is prepared only the bar's progress is zeroed; the duration
                // and times stay as they were.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no view is
                    // cached, no text was set, or the placeholder is showing, so an error text
                    // already shown is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    String currentTimeText, totalTimeText;
                    // -1 from the service means no position is known, shown as 0:00. For example,
                    // a position of 65000 is passed to TimeFormatter.format for display.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTimeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        totalTimeText = TimeFormatter.format(totalTime);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTime(totalTimeText);

                    if (audioService.isPlaying()) {
                        // Starts the one-second refresh loop of progressUpdater while the service
                        // is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only changes made by the user seek the player; the time label is updated
                        // at once instead of waiting for the next position broadcast.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // update the time right away to prevent lag
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow the service's playing flag, so a paused track shows the play
                // button.
                boolean playing = audioService.isPlaying();

                updatePlayButtons(playing);
            } else {
                // Reset stream status
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes currentPlaylist as the manager's current playlist before starting the SAVE action,
     * which writes it to the JSON file named in the intent.
     */
    private void savePlaylistToFile() {
        Intent startIntent = new Intent("com.mivorio.dev731714.app796868.Audio622001.PlaylistManager.action.SAVE",
                null, this, Audio622001_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622001_playlist.json");
        Audio622001_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(startIntent);
    }

    /**
     * Reposts itself every 1000 ms only while the service is playing, so the loop ends by itself
     * on pause or stop; it stops as well when the seek bar has been cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns "audio_event"; the toLowerCase call turns "Audio" into "audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws, so callers pass
     * only those.
     */
    private String getTypeLabel(int mode) {
        int resId;
        switch (mode) {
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
                throw new IllegalArgumentException("Invalid type: " + mode);
        }
        return getString(resId);
    }
    //endregion
}
