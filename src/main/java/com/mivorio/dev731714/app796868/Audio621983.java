/*
 * Shows one fixed set of audio tracks as a scrollable list with play, pause, seek, previous, next,
 * shuffle and repeat controls, and drives playback through a bound AudioService and download state
 * through a bound AudioCacheService. The list is either built at once from resource arrays or
 * loaded, expanded and saved by Audio621983_PlaylistManager, whose results come back as local
 * broadcasts that replace the playlist field and pass it to the service. onStart binds both
 * services and registers four local receivers, and onStop undoes all of it, so service and
 * broadcast state only reach the screen while it is started. Most playback display is applied only
 * while the service holds a list with the same id as this screen's. Row context menus lead to
 * track info dialogs, sharing, caching actions and a permission-gated path that sets a track as
 * ringtone, notification or alarm sound.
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
 * Implements the adapter's click and context-menu callbacks, so rows report their positions
 * straight to this activity, which turns them into service intents or dialogs.
 */
public class Audio621983 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean controlsVisible = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Passed to StationNames.getName to build share text when no track label is available; nothing
     * in this class assigns it, so it stays -1.
     */
    int fallbackImageRes = -1;

    /**
     * Ids for the two managed dialogs. showDialog with one of them calls onCreateDialog once until
     * removeDialog drops it, then onPrepareDialog before each showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Track whose info is being fetched. It is set from the context menu, kept across recreation
     * under "GettingTrackInfo", and cleared by showTrackInfo, by cancelling the progress dialog,
     * by a failed asset open and by onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running info task, if any; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask currentInfoTask;
    /**
     * Content view of the track info dialog, created in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View infoDialogView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheSyncTask cacheSyncTask;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Text shown by the track info dialog. showTrackInfo sets these, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides any section whose text is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int infoScrollY;
    boolean showingTrackInfo;
    private String statusText;

    private int toolbarColor;
    /**
     * Replaced by applyThemeColors from onCreate on. The active color tints play, pause, previous,
     * next and the time and title texts; the inactive color tints the shuffle and repeat
     * indicators in their off state.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private MenuItem refreshMenuItem;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. It picks the
     * load-and-expand path over the direct build in onCreate, and gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh start not opened from a notification. It is consumed once, by
     * refreshAdapter or onServiceConnected, whichever first runs with both a playlist and a bound
     * service.
     */
    private boolean autoPlayPending;
    /**
     * Row to play at start, read from the intent extra "AutoPlayTrack" on a fresh start only; -1
     * means none, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
     * expand the refresh item later; saved across recreation.
     */
    private boolean startProgress;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists, and
     * saved across recreation.
     */
    private boolean needRefresh;
    private boolean retainingConfig;

    /**
     * List shown by the adapter. Load and expand broadcasts replace it, onServiceConnected may
     * swap in the service's own instance, and it can be null until the first load arrives.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected. onServiceDisconnected leaves it set and only onDestroy clears it,
     * so the null checks here cover the time before the first connection and after destruction.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlaylistLoadTask cacheBinding;

    /**
     * All receivers here use the in-process LocalBroadcastManager, so only broadcasts sent through
     * it inside this app reach them.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Uri of the last live stream whose info fetch came back without metadata. isNewHtml compares
     * against it, and it is saved across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * One reused Toast, created on first use by showToast.
     */
    private Toast toast = null;

    /**
     * serviceBound is true once onServiceConnected ran; serviceBinding covers the time between
     * bindService and that callback. onStart binds only when both are false, onStop unbinds when
     * either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context and options menu entries; they all start true and nothing in this
     * class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Ringtone request waiting for a permission: the type is 1, 2 or 3 (ringtone, notification,
     * alarm, as mapped in requestRingtoneSet) and the index is the row. Both are -1 when nothing
     * waits.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * Toggled on every tick of progressBlinker to alternate the elapsed-time text between shown
     * and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the activity's main thread
     * whichever thread posts them.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Example: title "Song", album "Live", no artist, year "1999" gives "Song (Live, 1999)". A uri
     * is added after one space when hasUri() is true. An item with no title shows its uri alone,
     * and a null item, or one with no title and no uri, gives an empty string.
     */
    private String buildTrackLabel(AudioItem nowPlayingItem) {
        String formattedTrack = "";
        if (nowPlayingItem != null) {
            String title = nowPlayingItem.title;
            if (title != null && title.length() > 0) {
                String album = nowPlayingItem.album;
                String artist = nowPlayingItem.artist;
                String year = nowPlayingItem.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Inside the parentheses the album leads, with artist and year after commas;
                // without an album the artist leads, and a lone year stands alone, e.g. title
                // "Song" and year "1999" give "Song (1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            title += artist;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else if (haveYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                formattedTrack = title;
                String trackUri = nowPlayingItem.uri;
                // Only items whose isRemote() is true get their uri appended, after one space,
                // e.g. title "Song" and uri U give "Song U".
                if (nowPlayingItem.isRemote()) {
                    if (formattedTrack.length() > 0) {
                        formattedTrack += " ";
                    }
                    formattedTrack += trackUri;
                }
            } else {
                // A titleless item shows its uri whether or not it is remote; an item with neither
                // leaves the label empty.
                String trackUri = nowPlayingItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    formattedTrack = nowPlayingItem.uri;
                }
            }
        }
        // The label is placed in the listening_to format string; an empty label returns "" so
        // share callers can detect it and use the station name instead.
        return formattedTrack.length() > 0 ? getString(R.string.listening_to, formattedTrack) : "";
    }

    /**
     * The type doubles as the permission request code, so onRequestPermissionsResult can tell the
     * three sound kinds apart, while the pending fields keep the row for that callback. Only when
     * storage access is already granted does the method act at once, mapping 1, 2 and 3 to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM and then clearing the
     * pending request.
     */
    private void requestRingtoneSet(int type, int position) {
        pendingRequestType = type;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the request goes through showConfirmDialog
            // first: OK asks for the permission, while Cancel, any other button or dismissing the
            // dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Audio621983.this.showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType still equals type here, since only the
                                // dismissal paths reset it.
                                ActivityCompat.requestPermissions(Audio621983.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }

                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Ringtone Type in SetRingtoneService is different value than used in Context Menu!
            switch (type) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager service to read the saved playlist file, passing the argument as its
     * MAX_AGE_MILLISECS extra; callers pass 0 or 86,400,000 (24 × 60 × 60 × 1000, one day). The
     * answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver
     * turns the latter into expandPlaylist.
     */
    private void loadPlaylist(long minAgeMills) {
        Intent loadIntent = new Intent("com.mivorio.dev731714.app796868.Audio621983.PlaylistManager.action.LOAD", null, this, Audio621983_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621983_playlist.json");
        loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", minAgeMills);
        startService(loadIntent);
    }

    /**
     * Called by the info tasks' callbacks and directly for a stream known to give no metadata. The
     * task and pending item are cleared at once, while the dialog work is posted to handler so it
     * runs on the main thread whichever thread delivers the result.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        currentInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the progress dialog from the managed set, so it is not
                    // restored with the activity state and the next request builds a new one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    final String EOL = System.getProperty("line.separator");
                    // With no info or empty info, or for a file, only the item title is shown and the
                    // shoutcast section stays empty. Otherwise the status lines are joined with
                    // line.separator, and a non-empty song title follows the title after a blank
                    // line.
                    boolean hasInfo = info != null && info != StreamMetadata.empty();
                    // Only a live stream with metadata gets the status block; files and streams
                    // without metadata show just the item title.
                    if (!hasInfo || !item.trackType.isLiveStream()) {
                        trackInfoTitle = item.title;
                    } else {
                        // A status of 0 reads as offline and any other value as online; the
                        // listener, peak, maximum and bitrate lines follow, one per line.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + EOL + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + EOL + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + EOL + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + EOL + getString(R.string.metadata_bitrate, info.bitrate);
                        String title = info.getSongTitle();
                        if (title.length() > 0) {
                            title = item.title + EOL + EOL +  title;
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // A file's artist, album and year come from its tags; left empty, onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = hasInfo ? info.artist : "";
                    trackInfoAlbum = hasInfo ? info.album : "";
                    trackInfoYear = hasInfo ? info.year : "";
                    trackInfoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream that returned no metadata is remembered, so isNewHtml is false
                    // for its uri and the next info request shows the title at once without
                    // starting a ShoutcastInfoTask.
                    if (!hasInfo && item.trackType.isLiveStream()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE only re-tints the button with activeColor and keeps the drawable it already has;
     * SEQUENTIAL and any other mode set the shuffle drawable and inactiveColor. Without the button
     * in the layout nothing happens.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, shuffling each
     * when the mode is SHUFFLE, then redraws the icon, stores the mode and shows msg. Menu callers
     * pass null, so only the button toggle shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // If we've enabled shuffling, shuffle our playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // If we've enabled shuffling and the tracks are not the same as the internal playlist, shuffle the service's playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored so getSavedShuffleMode can rebuild it with valueOf;
                // commit writes synchronously before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }

    }

    /**
     * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in activeColor, so the icon shape rather than the tint tells
     * ONE_TRACK from ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode through setRepeatMode and the activity playlist by direct
     * assignment; the mode is then drawn, stored under REPEAT_MODE for getSavedRepeatMode, and
     * shown as a toast only for a non-empty msg.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The same listener serves OK and Cancel, so it has to branch on its which argument;
     * cancelListener covers back-key or outside-touch dismissal, which calls neither button. Both
     * callers drop the pending ringtone request on every path except OK.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Shows pause and hides play only when the argument is true and the service holds this
     * screen's list; e.g. a true argument while the service plays another list still shows play.
     * The buttons are looked up lazily because they come from the inflated controls stub.
     */
    private void updatePlayButtons(boolean service) {
        final boolean isPlaying = service && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves a cache record's file name through the bound cache service and checks the disk. It
     * is false without a bound cache service or for a null or empty name, which CacheSyncTask
     * treats like a missing file.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Hands nextList to the service while keeping the service's now-playing track selected. If the
     * service list is not equal to the playlist field (callers have already set it to nextList)
     * and has another id, it returns without touching the service. Otherwise the current index is
     * kept when it still matches the service's current item, else searched in nextList by item,
     * then by uri; e.g. a now-playing uri found at position 4 makes 4 current. The service's
     * playback state is copied before setPlaylist.
     */
    private void syncServicePlaylist(Playlist nextList) {
        if (audioService != null && nextList != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.verify();
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.hasSameId(nextList)) {
                        return;
                    }
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // An index of -1, or an index whose item is not the one the service is
                    // playing, means the old index is stale, so it is searched again in the new
                    // list.
                    if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            currentIndex = nextList.indexOf(nowPlayingItem);
                            if (currentIndex == -1) {
                                currentIndex = nextList.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found stays -1 and is never set, so nextList keeps
                    // whatever current index it already had.
                    if (nextList.isValidIndex(currentIndex)) {
                        nextList.setCurrentIndex(currentIndex);
                    }
                }
                nextList.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(nextList);
            // Every setPlaylist call in this class is followed by playerType = 0, the player the
            // service reports in its state broadcasts.
            audioService.playerType = 0;
        }
    }

    /**
     * Lowercasing the literal gives "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps a RingtoneManager type to its label for error toasts. Any value other than the three
     * constants throws IllegalArgumentException; setRingtoneFromItem is only reached with the
     * constants mapped from menu types 1 to 3.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(labelId);
    }

    /**
     * statusText keeps the shown text so other methods can compare it with no_track and so it
     * survives recreation; the view is looked up again after onStop or playTrackAt clears the
     * cached reference.
     */
    private void setTrackTitle(String trackName) {
        statusText = trackName;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackName);
        }
    }

    /**
     * Saves the info dialog state for onCreate; the keys must match the reads there, including
     * "LastBad7Html". The scroll offset is read from the live dialog only while it is showing;
     * otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(com.mivorio.dev731714.app796868.R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);

        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types passed by requestRingtoneSet; a grant sets
     * the sound for pendingItemIndex, while a denial or an empty result array does nothing. The
     * pending request is cleared in every case, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;

    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other row plays at once through playTrackAt.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group encodes the action and the item id carries the row position, and
     * onContextItemSelected decodes both. Track info is offered only for a non-null item, and the
     * ringtone entry only on devices with telephony, matching the refusal in setRingtoneFromItem.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621983_activity_title);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettings uses for the system write-settings
        // screen. The result code is not used; the permission is checked directly, and when it is
        // now granted and a request is pending, requestRingtoneSet continues with the storage
        // permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    requestRingtoneSet(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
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
     * Dispatches the control buttons. Play, pause and stop need a bound service and do nothing
     * without one.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands the activity's list to the service before starting it, so the
                        // service plays this screen's tracks from the current index, or from 0
                        // without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return;
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return;
                    }
                    break;
                case R.id.prev:
                    // While the service plays this list, previous and next go to the service;
                    // otherwise only the activity playlist's index moves and the rows are redrawn,
                    // without starting playback.
                    if (isCurrentPlaylist()) {
                        Intent rewindIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(rewindIntent);
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylist()) {
                        Intent forwardIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(forwardIntent);
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as on, so a tap then always turns
                    // shuffling off.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
                    // the new mode.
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
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Decodes the menu built in onCreateContextMenu: the item id is the row position and the group
     * id the action. With Menu.FIRST equal to 1, the ringtone, notification, alarm, share and info
     * groups are 1 to 4 and 6, apart from the cache and playback groups 11 to 19; id -1 and
     * unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        if (groupId == Menu.FIRST + 5) {
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(id);
                if (infoItem != null) {
                    // Only the item is recorded here; onPrepareDialog for the progress dialog
                    // reads pendingItem and starts the fetch.
                    pendingItem = infoItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO); // Get stream's current metadata to display
                }
            }
            return true;
        }
        switch (groupId) {
            case Menu.FIRST:
                // Types 1, 2 and 3 pass the write-settings check first, then requestRingtoneSet
                // handles storage permission.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) requestRingtoneSet(1, id);
                    else requestWriteSettings(1, id);
                }
                break;
            case Menu.FIRST + 1:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) requestRingtoneSet(2, id);
                    else requestWriteSettings(2, id);
                }
                break;
            case Menu.FIRST + 2:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) requestRingtoneSet(3, id);
                    else requestWriteSettings(3, id);
                }
                break;
            case Menu.FIRST + 3:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem nowPlayingItem = playlist.getItem(id);
                        if (nowPlayingItem != null) {
                            String trackTitle = buildTrackLabel(nowPlayingItem);
                            // buildTrackLabel returns "" for an item with neither title nor uri,
                            // so the station name is shared instead.
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to, StationNames.getName(this, fallbackImageRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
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
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // Separate request codes keep these PendingIntents from matching earlier
                        // ones: PendingIntent matching ignores extras, so with flags 0 a match
                        // would return an existing PendingIntent carrying its old extras. The load
                        // PendingIntent rides inside the autoplay intent as an extra.
                        final int requestCode = RequestCodes.next();
                        final Playlist toSet = playlist;
                        final String title = audioItem.title;
                        Intent autoplayIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", id);
                        autoplayIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                        if (toSet != null) {
                            autoplayIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", toSet.id);
                        }
                        autoplayIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio621983_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoplayIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio621983_PlaylistManager.createLoadIntent(this, "Audio621983_playlist.json");
                        PendingIntent load = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        autoplayIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", load);
                        PendingIntent pi = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                        if (pi != null) {
                            // Use the bound cache service if available, else launch a cache service intent
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pi);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", pi);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.mivorio.dev731714.app796868.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    // Live streams and items that are not cacheable are never queued for download.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService == null) {
                            Intent queueIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                            queueIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            startService(queueIntent);
                        } else {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; without it the tap does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15: // Play
                playTrackAt(id);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                // Pause acts only on the row the service is currently playing from this list; any
                // other row is left alone.
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 18: // Rewind
                // The stored position is reset even for rows not playing: the cache service's
                // position becomes 0, and for the playing row the player also seeks to 0. Rows are
                // redrawn only when one of these happened; with no cache service and a row that is
                // not playing, nothing changes.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUri(id), 0);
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
            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Deletion goes to the bound cache service when there is one, otherwise a
                        // DELETE intent starts the cache service for it.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the controls stub is inflated before the buttons are looked up, and
        // the recycler gets its layout manager before refreshAdapter can restore the scroll
        // position.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio621983_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean displayingDialog = false;
        // displayingDialog records whether the track info dialog was showing or a fetch was
        // pending, which picks the age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            displayingDialog = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                displayingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so recreating the screen, e.g. on
            // rotation, does not play the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, an expandable playlist is loaded (age 0 while a
        // dialog was up, else 86,400,000 ms) and the refresh item kept; otherwise the list is
        // built now from the four resource arrays and shown at once. While the manager is still
        // loading, the flags are computed only on a fresh start, since a recreated screen restored
        // them above.
        if (!Audio621983_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev731714.app796868.R.array.Audio621983_track_types, com.mivorio.dev731714.app796868.R.array.Audio621983_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // If we're displaying a dialog, use the saved playlist
                long minAgeMills;
                minAgeMills = displayingDialog ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(minAgeMills);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The template name and activity class must match the ones expandPlaylist uses, so both
                // paths build the same list.
                expander.templateName = "Audio621983/playlist_23";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, com.mivorio.dev731714.app796868.R.array.Audio621983_track_files, com.mivorio.dev731714.app796868.R.array.Audio621983_track_titles, com.mivorio.dev731714.app796868.R.array.Audio621983_track_descriptions, com.mivorio.dev731714.app796868.R.array.Audio621983_track_types);
                tracks.source = Playlist.Source.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.activityClassName = this.getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev731714.app796868.R.array.Audio621983_track_types, com.mivorio.dev731714.app796868.R.array.Audio621983_track_files);
                needRefresh = playlistExpandable;
            }
            // If we're expanding a playlist right now, ensure proper setup of options menu
            if (Audio621983_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(com.mivorio.dev731714.app796868.R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(0xffffffff);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each managed dialog once; its content is filled in onPrepareDialog before every
        // showing.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                infoDialogView = LayoutInflater.from(this).inflate(com.mivorio.dev731714.app796868.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog clears showingTrackInfo, so
                                // onSaveInstanceState stops saving a scroll offset and a recreated
                                // screen does not treat the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // builds a new progress dialog; with no task running, cancelling only
                        // dismisses it.
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        // The refresh item is kept only when needRefresh, and its reference is stored for
        // showRefreshAction and hideRefreshAction; a refresh requested before the menu existed is
        // started here through startProgress.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev731714.app796868.R.menu.audio_list_options_menu, menu);
        // sample handling for share option in Toolbar
        if (shareOptionEnabled) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                showRefreshAction();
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

        LinearLayout adLayout = (LinearLayout) findViewById(com.mivorio.dev731714.app796868.R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and the service reference dropped, so no pending fetch or
        // playback call outlives the screen.
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list.
                saveListScroll();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareMessage = "";
                // A prepared service supplies the text, ignoring the no_track placeholder, plus
                // the uri of a remote current item; e.g. text "Song" and uri U give the
                // listening_to text, a space and U. Without a prepared service the activity's
                // current track label is used, and an empty result falls back to the station name.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem nextItem = audioService.getCurrentItem();
                    if (nextItem != null && nextItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += nextItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem nextItem = playlist.getCurrentItem();
                    shareMessage = buildTrackLabel(nextItem);
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, StationNames.getName(this, fallbackImageRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so restoreListScroll can return to it after
        // the adapter is rebuilt.
        saveListScroll();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Runs before each showing. For the info dialog it fills every section from the trackInfo
        // fields and hides empty ones; for the progress dialog it starts the fetch that matches
        // the pending item's kind.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled once the dialog was closed, because showingTrackInfo is then
                // false.
                if (showingTrackInfo && infoDialogView != null) {
                    TextView titleView = (TextView) infoDialogView.findViewById(com.mivorio.dev731714.app796868.R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.mivorio.dev731714.app796868.R.string.track_has_no_title));
                    }
                    View artistHeading = infoDialogView.findViewById(com.mivorio.dev731714.app796868.R.id.artist_heading);
                    View artistLine = infoDialogView.findViewById(com.mivorio.dev731714.app796868.R.id.artist_line);
                    TextView artistView = (TextView) infoDialogView.findViewById(com.mivorio.dev731714.app796868.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }

                    View albumHeading = infoDialogView.findViewById(com.mivorio.dev731714.app796868.R.id.album_heading);
                    View albumLine = infoDialogView.findViewById(com.mivorio.dev731714.app796868.R.id.album_line);
                    TextView albumView = (TextView) infoDialogView.findViewById(com.mivorio.dev731714.app796868.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }

                    View yearHeading = infoDialogView.findViewById(com.mivorio.dev731714.app796868.R.id.year_heading);
                    View yearLine = infoDialogView.findViewById(com.mivorio.dev731714.app796868.R.id.year_line);
                    TextView yearView = (TextView) infoDialogView.findViewById(com.mivorio.dev731714.app796868.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = infoDialogView.findViewById(com.mivorio.dev731714.app796868.R.id.shoutcast_heading);
                    View shoutcastLine = infoDialogView.findViewById(com.mivorio.dev731714.app796868.R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) infoDialogView.findViewById(com.mivorio.dev731714.app796868.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }
                    View descriptionHeading = infoDialogView.findViewById(com.mivorio.dev731714.app796868.R.id.description_heading);
                    View descriptionLine = infoDialogView.findViewById(com.mivorio.dev731714.app796868.R.id.description_line);
                    TextView descriptionView = (TextView) infoDialogView.findViewById(com.mivorio.dev731714.app796868.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The stored offset is applied in a posted runnable so it runs after
                            // the new text is laid out and the full offset can be reached.
                            final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(com.mivorio.dev731714.app796868.R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams use ShoutcastInfoTask unless their uri is the last one that
                    // gave no metadata, in which case empty metadata is shown without a network
                    // request.
                    if (item.trackType.isLiveStream()) {
                        boolean newHtml = isNewHtml(item.uri);
                        if (newHtml) {
                            pendingItem = item;
                            TrackInfoListener callback = new TrackInfoListener() {
                                @Override
                                public void onTrackInfoUpdated(StreamMetadata info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            currentInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoUpdated(StreamMetadata info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // Assets are opened with the playlist folder prefixed, e.g. folder "music"
                        // and uri "a.mp3" open "music/a.mp3"; a null or empty folder leaves the
                        // uri as is. Other non-live items go to StreamInfoTask by uri.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            currentInfoTask = task;
                            try {
                                String fileUri = item.uri;
                                String prefix = playlist != null ? playlist.folder : null;
                                fileUri = prefix != null && !"".equals(prefix) ? prefix + "/" + fileUri : fileUri;
                                AssetFileDescriptor afd = getAssets().openFd(fileUri);
                                task.execute(afd);
                            } catch (IOException ioe) {
                                // A missing or unreadable asset clears the fetch state, then a
                                // posted runnable removes the progress dialog and shows a toast.
                                ioe.printStackTrace();
                                currentInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio621983.this, com.mivorio.dev731714.app796868.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            currentInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch; only a toast is posted.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio621983.this, com.mivorio.dev731714.app796868.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the radio entry matching the current modes each time the menu opens; an unknown
     * shuffle mode checks the "on" entry and an unknown repeat mode the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check radio buttons based on current flags
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id;
                switch (mode) {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                    default:
                        id = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: a manager status of EXPANDED starts a new
        // expansion, SAVED reloads the file with a one-day limit of 86,400,000 ms, and any other
        // status keeps the current list.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio621983_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        // serviceBinding covers the gap between bindService and onServiceConnected, so a second
        // start in that gap does not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null. onStop unregisters and clears
        // all four, so each start registers exactly one set.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio621983.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621983.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621983.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621983.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // bind to the cache service
        if (!cacheBound) {
            // cacheBound holds bindService's result, true when the bind request was accepted, even
            // before the connection completes; onStop unbinds only when it is set.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
        // Draws the controls from the current service state; before the first connection
        // audioService is null and the idle state is shown until onServiceConnected draws again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved here only while the manager is neither saving nor expanding.
        if (playlistExpandable && !Audio621983_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The blink restarts in onServiceConnected after the next start if still paused.
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        // The time text is made visible in case the blink had just hidden it.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (serviceBound || serviceBinding) {
            // The service is unbound whether the connection completed or is still pending.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Cached views are dropped so the next start and refresh look them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int rgbSwatch, int alphaSwatch) {
        // An rgbSwatch of -1 carries no color, so the controls' background is left alone and only
        // alphaSwatch is applied through applyThemeColors.
        if (rgbSwatch != -1) {
            toolbarColor = rgbSwatch;
            LinearLayout controls = (LinearLayout) findViewById(com.mivorio.dev731714.app796868.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(alphaSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The inactive color is derived from the active one through the toolbar theme; without a
     * toolbar theme both stay equal. Play, pause, previous, next, title and times get the active
     * color, while both indicators get the inactive one until updateShuffleIcon or
     * updateRepeatIcon tints them for their mode.
     */
    private void applyThemeColors(int color) {
        // -1 means: take the active color from the toolbar theme
        if (color == 0xffffffff) {
            int toolbarTheme = ColorInfo.getAttrResourceId(this, com.mivorio.dev731714.app796868.R.attr.toolbar_theme);
            // When the theme has no toolbar theme, activeColor keeps its previous value.
            if (toolbarTheme != 0) {
                color = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ColorInfo.getAttrResourceId(this, com.mivorio.dev731714.app796868.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, toolbarTheme), activeColor);
        }

        final ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        final ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev731714.app796868.R.layout.audio_main);
    }

    private boolean canWriteSettings() {
        // Writing system settings needs a separate user grant only from Android 6.0 (API 23);
        // earlier versions always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Records the request, then on OK opens the system screen that grants WRITE_SETTINGS to this
     * package, with request code 50 for onActivityResult; Cancel, any other button and dismissal
     * drop the request.
     */
    private void requestWriteSettings(int type, int position) {
        pendingRequestType = type;
        pendingItemIndex = position;
        final String permissionMsg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(permissionMsg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }

        });
    }

    /**
     * Registered in onStart for the cache status, downloaded, deleted and loaded broadcasts, and
     * unregistered in onStop.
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
     * Non-null exactly while registered with broadcastManager.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // activity must be set before execute, since doInBackground reads the playlist and both
        // services through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Applies service broadcasts to the controls, but only while the service holds this screen's
     * list; broadcasts about another list are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!Audio621983.this.isCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an exact PlaybackState name; Enum.valueOf throws for a
                // null or unknown one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the seek bar
                    // and time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets seek bar and time, shows play, stops the blink and blanks the
                    // title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws through refreshPlaybackUi, which also restarts the
                    // one-second position polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows play and blinks the elapsed time until a later state stops it.
                    case Paused:
                        updatePlayButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their playing state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position shares the unit of the seek bar's maximum, which
                    // refreshPlaybackUi sets from getDuration.
                    int seekPos = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped and the title shows
                // something else, the text is blanked instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState currentState = audioService.getPlaybackState();
                    if (currentState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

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
     * Handles the manager's results: a loaded or expanded list replaces the activity's playlist, a
     * failed load starts an expansion, and an expansion error hides the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean sendPlaylistToService = true;
            if ("com.mivorio.dev731714.app796868.Audio621983.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The send decision is made before the playlist field is replaced, so it compares
                // the service list with the old activity list; it stays true only with a bound
                // service whose list is null or has the old list's id, so a true flag always comes
                // with a non-null audioService.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
                    sendPlaylistToService = false;
                }
                // The stored modes override whatever the loaded list carried, and the icons are
                // redrawn from them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio621983_PlaylistManager.getLastPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved again right away; the expanded branch skips this
                    // because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (sendPlaylistToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    // A service already paused on this list gets the blinking time, as
                    // onServiceConnected does.
                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio621983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A PLAYLIST_NOT_LOADED answer falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio621983.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
                    sendPlaylistToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio621983_PlaylistManager.getLastPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sendPlaylistToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev731714.app796868.Audio621983.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev731714.app796868.Audio621983.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must be an exact PlaylistStatus name; only ERROR_EXPANDING
                    // changes the screen, by hiding the refresh action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * Synchronize the initial state of the playlist with the Audio Service and Cache Service
     */
    final class CacheSyncTask extends AsyncTask {
        Audio621983 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the main thread and reads the activity's fields through activity; it
            // returns a Boolean telling onPostExecute whether any cache record changed.
            final Playlist list = activity.playlist;
            boolean modified = false;
            if (list != null && activity.cacheService != null) {
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean resumeQueued = CacheSettings.isDownloaderEnabled();
                final AudioService playerService = activity.audioService;
                if (playerService != null) {
                    // serviceIsCurrent is true only when the service holds a list with this list's
                    // id; the playing-state updates below require it.
                    final boolean serviceIsCurrent = list.hasSameId(playerService.getPlaylist());
                    final AudioItem current = serviceIsCurrent ? playerService.getCurrentItem() : AudioItem.empty();
                    int len = list.size();
                    // isCancelled is checked for each item, so cancelling from onStop or a new
                    // startCacheSync stops the loop between items.
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem info = list.getItem(i);
                        if (info != null) {
                            // Entries may have been removed from the cache elsewhere; reset their status
                            String source = info.uri;
                            boolean isCurrentItem = info.isSameTrack(current);
                            if (activity.cacheService.containsItem(source)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(source);
                                // A record marked downloaded whose file is missing, or with
                                // caching off, is marked incomplete; a record in DOWNLOADED state
                                // without that mark is completed when its file exists and reset to
                                // NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setCompleted(source, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCompleted(source, true);
                                    } else {
                                        activity.cacheService.setStatus(source, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With the downloader enabled, queued cacheable non-live items are
                                // queued again; a PLAYING or STREAMING record that is not the
                                // service's current item from this list becomes STOPPED.
                                if (resumeQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (info.isCacheable() && !info.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(info.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!serviceIsCurrent || !isCurrentItem)) {
                                    activity.cacheService.setStatus(source, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The service's current row gets STREAMING, PLAYING or PAUSED from the
                            // player; when it is neither playing nor paused its record is left
                            // unchanged.
                            if (serviceIsCurrent && isCurrentItem) {
                                CacheItem.CacheState newStatus;
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!playerService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(source, newStatus);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the download marks are reconciled, the same
                    // way as above.
                    int len = list.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem info = list.getItem(i);
                        if (info != null) {
                            String source = info.uri;
                            if (activity.cacheService.containsItem(source)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(source);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCompleted(source, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCompleted(source, true);
                                    } else {
                                        activity.cacheService.setStatus(source, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return modified;
        }

        @Override
        protected void onPostExecute (Object result) {
            // Rows are redrawn only when a record changed and the task was not cancelled.
            Boolean modified = (Boolean)result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True for any non-null uri other than the last live stream that gave no metadata; null counts
     * as not new, so onPrepareDialog shows empty metadata without a fetch.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(com.mivorio.dev731714.app796868.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Each tick flips currentTimeView between hidden and shown; blinkVisible starts false, so the
     * ticks go invisible, visible, invisible and so on. It is started on Paused and stopped by
     * stopTimeBlink and onStop, which leave the text visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void stopTimeBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Selects the row in the activity playlist, then, with a bound service and an adapter item at
     * that index, hands the playlist to the service and starts playing that index. When
     * serviceBound is false it binds again so onServiceConnected redraws; otherwise it redraws
     * now. Without a service only the selection changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // The cast needs the recycler's adapter to be the PlaylistAdapter that refreshAdapter
        // installs.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // Start playing this track within the current playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoResume(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio621983.this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }

    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(com.mivorio.dev731714.app796868.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private boolean isCurrentPlaylist() {
        // Most playback UI decisions depend on this: service state is applied only while the
        // service holds a list with the same id as ours.
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * A device without a phone radio reports PHONE_TYPE_NONE; a missing TelephonyManager counts as
     * telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ringtone, notification and alarm setting all require external storage to be mounted.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view marks the refresh as running; without a menu yet,
     * startProgress defers it to onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            this.startProgress = false;
        } else {
            // Remember to start it once the menu item is available
            this.startProgress = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // startProgress is cleared even without a menu, so a refresh that already finished is not
        // started later.
        this.startProgress = false;
    }

    /**
     * Redraws the controls from the service. With no service or another list playing, everything
     * resets to 0:00 and no_track and seeking is disabled. Otherwise, once the track is prepared,
     * the seek bar's maximum becomes the duration and both times are shown; a position of -1 means
     * the track ended and shows 0:00, and a duration of -1 shows 0:00 as total.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when none is known or it shows the
                // no_track placeholder; while the title view is cached and shows other text, e.g.
                // an error message, that text is kept.
                if ((trackTitleView == null || statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                } else { // Track has ended
                    seekBar.setProgress(0);
                    String time = "0:00";
                    setCurrentTimeText(time);
                }
                final int duration = audioService.getDuration();
                String time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(time);
                // Position polling starts only while playing; progressRunnable keeps rescheduling
                // itself for as long as that lasts.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A user drag seeks the player only while the service plays this list, but the time
            // text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser is false if the progress is set programmatically
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylist()) {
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
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Polls the position once a second; when the player is no longer playing it stops
     * rescheduling, and the next Playing broadcast restarts it through refreshPlaybackUi.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTimeText(time);
                    } else { // Track has ended
                        seekBar.setProgress(position);
                        String time = "0:00";
                        setCurrentTimeText(time);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Restore the list scroll position
     */
    private void restoreListScroll() {
        // Reads the position saved by saveListScroll from this activity's private preferences, 0
        // when none was saved.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listLocation = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listLocation);
            }
        }
    }

    /**
     * Save the list scroll position
     */
    private void saveListScroll() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is stored, e.g. row 4 when row 3 is only partly shown; -1,
        // when no row is fully visible, is stored as 0. The player state and current index are
        // stored alongside it.
        int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (topItem == -1) {
            topItem = 0;
        }
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", topItem);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The list is handed to the manager through setLastPlaylist before the SAVE intent starts;
     * startService only queues the intent, so the list is already set when the service handles it.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev731714.app796868.Audio621983.PlaylistManager.action.SAVE", null, this, Audio621983_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621983_playlist.json");
        Audio621983_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The expand intent carries the four resource array ids, the file name and a request to save
     * afterwards; the result arrives as PLAYLIST_EXPANDED, and the refresh action stays expanded
     * until then or until ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev731714.app796868.Audio621983.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio621983_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio621983/playlist_23";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        // The manager receives a seeded playlist with the same template, modes and class before the
        // expand intent starts.
        Audio621983_PlaylistManager.setLastPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev731714.app796868.R.array.Audio621983_track_files);
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev731714.app796868.R.array.Audio621983_track_titles);
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev731714.app796868.R.array.Audio621983_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev731714.app796868.R.array.Audio621983_track_types);
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621983_playlist.json");
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Preference file holding REPEAT_MODE and PLAYLIST_MODE, separate from the per-activity file
     * that stores the list position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shows the current playlist, gives the adapter the cache service, starts a cache sync and
     * restores the scroll. Then, with a playlist and a bound service, it runs a pending autoplay
     * once, where an explicit autoPlayTrack wins over the first row.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621983));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        startCacheSync();
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsAudioList = playlist.hasSameId(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or is paused on a different
                // list. A screen reopened onto a list the service has paused therefore does not
                // restart that list.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsAudioList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameAsAudioList = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsAudioList)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing to play it returns early; without a service neither flag is
                // cleared, so onServiceConnected can still autoplay.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The stored preference comes first; since getSavedShuffleMode supplies SEQUENTIAL as default
     * whenever the preference file exists, the playlist and service fallbacks apply only when
     * getAppPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                shuffleMode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the stored default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                repeatMode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * A stored string that is not a RepeatMode name makes valueOf throw; setRepeatMode stores
     * name(), so its own values round-trip.
     */
    private Playlist.RepeatMode getSavedRepeatMode () {
        SharedPreferences prefs = getAppPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode () {
        SharedPreferences prefs = getAppPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            // The controls are redrawn before the playlist handover below, and again through
            // playTrackAt if autoplay starts.
            refreshPlaybackUi();
            // Show progress blink in case we're paused
            if (audioService != null && isCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            // If the service already holds a non-empty playlist with the same id as ours, the activity
            // adopts the service's instance, so both sides share one object with the service's
            // index and state. An empty or missing service list is replaced with ours. A different
            // non-empty list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.hasSameId(servicePlaylist)) {
                        // Overwrite service playlist in case of other changes
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }
                // canAutoPlay is computed after the handover: once the service holds a list with
                // this id, a paused service no longer qualifies, so only a stopped service, or one
                // paused on another list, starts the autoplay row or row 0.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the old instance until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // selectFile is called before loadAndMerge; the sync started below then reconciles the
            // merged records with this playlist and the rows.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio621983_cache.dat");
            // the rows show the tracks' cache state
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With cacheService null the cache actions fall back to starting the cache service
            // with intents.
            cacheService = null;
            cacheBinding = null;
        }
    };

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * track is not a live stream and, for a ringtone, that the device has telephony; each failure
     * shows a toast and stops. Otherwise SetRingtoneService receives the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String ringtoneType = getRingtoneTypeLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneType), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(i);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneType = getRingtoneTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneType), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace its text instead of queuing
     * separate toasts.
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

}
