/*
 * Runs a playlist screen that lists audio tracks and drives two bound services: AudioService for
 * playback and AudioCacheService for downloads. A track can also be set as a ringtone,
 * notification or alarm sound, or shared as text. The playlist is either built straight from
 * resource arrays or, when those arrays call for expansion, loaded or expanded by
 * Audio622144_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, onStop undoes
 * all of it, and auto-play fires once both the playlist and the player service are available.
 * Playback state comes back through AudioServiceReceiver, while CacheSyncTask checks cache records
 * against the files on disk in the background and redraws the rows when something changed.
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
 * Also acts as the list adapter's click and context-menu listener. Its own onClick handles the
 * control bar buttons, dispatching on view id.
 */
public class Audio622144 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Index handed to StationNames.getName for the fallback share text, used when no track
     * description can be built.
     */
    int stationIndex = -1;

    //region Constants
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed-dialog API. showDialog(DIALOG_GETTING_TRACK_INFO) shows a progress
     * dialog while metadata is fetched, and showTrackInfo then replaces it with DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Codes 1 to 3 are used as runtime-permission request codes, so onRequestPermissionsResult can
     * tell which sound type to set. The same values are held in pendingRequestCode while the user
     * visits the system write-settings screen.
     */
    private static final int REQUEST_WRITE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_FOR_ALARM = 3;
    /**
     * Activity-result code for the system write-settings screen. onActivityResult reacts only to
     * this code, and it differs from the permission codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    //endregion

    //region Members
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onStart, then unregistered and set back to null
     * in onStop. The null check in onStart prevents registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one sync is tracked at a time: startCacheSync cancels the previous task before
     * starting a new one, and onStop cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog.
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the info dialog shows. showTrackInfo writes them,
     * onSaveInstanceState saves them and onCreate restores them, so a recreated dialog gets the
     * same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set before asking for a permission or opening the write-settings screen, and consumed by the
     * result callbacks. A value of -1 in both fields means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * showMessage reuses this single Toast, so a new message replaces the text on screen instead
     * of queueing behind the previous toast.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both colors are replaced by applyToolbarColor, which onCreate calls. The initial values only
     * apply before that call.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True when the resource arrays describe a playlist that PlaylistManager must load or expand.
     * It controls saving in onStop and reloading in onRestart, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * serviceBound is set when the AudioService connection arrives. bindPending covers the gap
     * between bindService and that callback, so onStart does not bind twice. onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * True only on a fresh launch not started from a notification. The first time both the
     * playlist and the service are available, track 0 may be played and the flag is cleared.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    /**
     * The menu's refresh action, shown expanded as a spinner while the playlist is being expanded.
     * It is null before the menu exists, or when needRefreshAction removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Set when startRefreshSpinner runs before the menu exists; onCreateOptionsMenu then starts
     * the spinner. The flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu. onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Each of these flags controls one context-menu entry and the matching branch in
     * onContextItemSelected.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    /**
     * When true, the share action is pinned to the toolbar with its icon; otherwise it is removed
     * from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Looked up lazily. updatePlayPauseButtons keeps exactly one of the two visible whenever both
     * views exist.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Flipped on each blinkTimer tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the UI thread. Runnables posted through it, as
     * in showTrackInfo, therefore run on the UI thread whatever thread posts them.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Cached views. onStop and playTrack set titleView to null, so the next refreshPlayerUi looks
     * it up again and rewrites the title.
     */
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * showingTrackInfo is true from showTrackInfo until the info dialog is dismissed.
     * trackInfoItem is the track whose metadata is being fetched and trackInfoTask is the running
     * fetch; both are cleared when a result arrives or the fetch fails or is cancelled.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata came back null or empty. Asking again for that
     * same uri shows the empty result at once, without another fetch.
     */
    volatile String lastBadHtml;
    //endregion

    private String describeItem(AudioItem item) {
        // Builds the share text. For example, title "Song", artist "Band", no album and year "1999"
        // give "Song (Band, 1999)", followed by a space and the url when the item has one. With no
        // title, the url is used alone. A non-empty result is passed through listening_to, and an
        // empty name is returned as "".
        String name = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    name = title + " (";
                    if (hasArtist) {
                        name = name + artist;
                        if (hasAlbum) {
                            name = name + ", " + album;
                        }
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    } else if (hasAlbum) {
                        name = name + album;
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    } else if (hasYear) {
                        name = name + year;
                    }

                    name = name + ")";
                } else {
                    name = title;
                }

                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    name = item.uri;
                }
            }
        }

        return name.length() > 0 ? getString(R.string.listening_to, name) : "";
    }

    //region Helpers
    private void requestSetAs(int requestCode, int itemIndex) {
        // Remembers the request so the rationale dialog and onRequestPermissionsResult can finish
        // it later. Both fields are reset once the sound is set, the dialog is declined or the
        // permission result arrives.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // WRITE_EXTERNAL_STORAGE must be granted before setAsSound runs. Without it the user is
        // asked, and shown an explanation first when the platform says one should be shown.
        if (!(ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Both buttons reach this listener. Only OK goes on to the system prompt, which
                // passes pendingRequestCode so the result maps back to the sound type; Cancel
                // arrives as BUTTON_NEGATIVE and drops the request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request write permission
                                ActivityCompat.requestPermissions(Audio622144.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // Request write permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The permission is already held, so the sound is set at once. For example, code 2
            // with item 4 sets track 4 as the notification sound.
            switch (requestCode) {
                case REQUEST_WRITE_FOR_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_FOR_NOTIFICATION:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_FOR_ALARM:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * maxAge is forwarded as the manager's maximum age in milliseconds. Callers pass 86400000 (24
     * hours) or 0.
     */
    private void loadPlaylist(long maxAge) {
        // start loading the playlist via the PlaylistManager service
        Intent intent = new Intent(
                "com.mivorio.dev731714.app796868.Audio622144.PlaylistManager.action.LOAD", null, this,
                Audio622144_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622144_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called by the metadata listeners with the fetched data, or with StreamMetadata.empty() or
     * null when there is none. It clears the fetch state at once and does all dialog work in a
     * runnable posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String description;
                    String info;

                    if (trackInfo == null || trackInfo == StreamMetadata.empty()) {
                        // the track info is not available
                        description = item.title;
                        info = "";
                    } else {
                        // With metadata, the title reads the track title, a blank line and the
                        // current song. The info block lists status, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        String sep = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            description = item.title + sep + sep + trackInfo.getSongTitle();
                        } else {
                            description = item.title;
                        }
                        // A status of 0 reads as offline; any other value reads as online.
                        info = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + sep
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + sep
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + sep
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    trackInfoTitle = description;
                    trackInfoShoutcast = info;
                    // Artist, album and year are always blanked on this path, so onPrepareDialog
                    // hides those three rows for every dialog shown through showTrackInfo.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A dialog opened here starts at the top. Only a dialog restored after
                    // recreation reuses a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses an existing dialog if there is one and calls
                    // onPrepareDialog, which copies these fields into the views.
                    showDialog(DIALOG_TRACK_INFO);

                    String url = item.uri;

                    // Remembered so isNewBadHtml skips the network fetch the next time this stream
                    // is asked for.
                    if (item.trackType.isLiveStream() && (trackInfo == null || trackInfo == StreamMetadata.empty())) {
                        lastBadHtml = url;
                    }
                }
            });
        }
    }

    /**
     * Tints the button with activeColor in SHUFFLE mode and inactiveColor otherwise. SHUFFLE keeps
     * whatever image the button already shows.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorButton != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this activity's list and to the service's list, saves it under
     * PLAYLIST_MODE and, if a message is given, shows it as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        boolean shuffle;

        if (playlist != null) {
            playlist.shuffleMode = mode;

            // The service's list is shuffled only when this activity has no list or the two are
            // different objects. The same object was already shuffled above.
            shuffle = mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !playlist.isSameInstance(this.playlist) : true);

            if (shuffle) {
                playlist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Saving the mode lets getCurrentShuffleMode read it back before either playlist exists,
        // for example while onCreate builds the static list.
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Prefers the saved preference, which defaults to SEQUENTIAL when nothing was stored. The
     * playlist, service and SEQUENTIAL fallbacks are reached only when getAudioPrefs returns null.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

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
     * OFF shows the plain repeat icon in inactiveColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both tinted with activeColor by the final setColorFilter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorButton != null) {
            int color;

            switch (mode) {
                case OFF:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorButton.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through setRepeatMode rather than through its
     * list. This activity's list and the REPEAT_MODE preference are updated as well.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Same lookup order as getCurrentShuffleMode, defaulting to OFF.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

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

    /**
     * One listener serves both buttons, so it must tell them apart by the which argument.
     * cancelListener handles dismissal without a button, such as a back press.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * show means the player is active: pause is shown and play hidden, but only when this
     * activity's playlist is the service's. Otherwise play shows, whatever the service is doing.
     */
    private void updatePlayPauseButtons(boolean show) {
        show = show && isCurrentPlaylistPlaying();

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

    /**
     * True for a non-null uri that differs from lastBadHtml. A null uri never counts as new, so
     * onPrepareDialog then shows empty metadata.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the
     * activity-private file that stores the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();

        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name,
        // so only enum names may be written under REPEAT_MODE.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();

        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListIndex, or to row 0 when nothing was
     * saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Runs on pause and before a refresh. findFirstCompletelyVisibleItemPosition returns -1 when
     * no row is fully visible, as with an empty list; that is stored as 0 so restoring never
     * scrolls to -1.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // The playlist's player state and current track are written in the same commit
                    // as the scroll position.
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
     * Compares playlist ids rather than objects, so a reloaded or expanded copy of the same
     * playlist still counts as the one the service is playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns false,
     * which hides the ringtone menu entry and makes setAsSound refuse ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the action view shows the refresh spinner. startProgressWhenReady records whether
     * the spinner still has to be started once onCreateOptionsMenu supplies the item.
     */
    private void startRefreshSpinner() {
        boolean pending;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // the refresh item isn't ready yet, so start once the menu is created
            pending = true;
        }

        startProgressWhenReady = pending;
    }

    /**
     * Also clears the pending flag, so a menu created later does not start a spinner for an
     * expansion that has already finished or failed.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Gives PlaylistManager a playlist template carrying the current modes and this activity's
     * class. It then asks the manager to fill it from the four resource arrays and save the
     * result. Completion arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        // expand the Playlist via the PlaylistManager service
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622144.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio622144_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // This id must equal the one used for the static list in onCreate, so that hasSameId
        // recognises both forms of this playlist.
        builder.templateName = "Audio622144/playlist_124";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = getCurrentRepeatMode();
        builder.activityClassName = getClass().getName();
        // setPlaylist is static, so the manager service takes the template from a shared static
        // rather than from the intent.
        Audio622144_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio622144_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio622144_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio622144_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio622144_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622144_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner keeps running until PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, stops
        // it.
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist, starts a cache sync and restores the scroll position. When the
     * service is already bound, it also performs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist, so the RecyclerView
        // keeps the same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio622144));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        // The adapter has just been given the cache service, which may still be null before the
        // cache binding completes. The sync rebuilds the rows' cache states for the new list.
        startCacheSync();
        restoreListIndex();

        // Auto-play needs both the playlist and the bound service. If the service connects later,
        // playerConnection runs the same check instead.
        if (playlist != null && audioService != null) {
            // An explicit track from the launch intent wins over auto-playing track 0. Playback
            // starts only when the service is stopped, or paused on another playlist. For example,
            // with the service paused on this list's id and autoPlayTrack 3, nothing plays and the
            // request is dropped.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.hasSameId(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without an auto-play request nothing more happens; autoPlayFirst is already
                // false on this path.
                if (!autoPlayFirst) {
                    return;
                }

                boolean sameList = playlist.hasSameId(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Rebuilds the control bar from the service's state. When this activity's playlist is the
     * service's, the seek bar is enabled and, once a track is prepared, spans the track's duration
     * and shows the position. Otherwise everything resets to 0:00 and the no_track title.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when the title view must be looked up again, no
                    // text is recorded yet, or the text is no_track.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String positionText;

                    // A position of -1 is treated as no position and shown as 0:00 rather than
                    // formatted.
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

                    // progressTicker then reposts itself every second while the service keeps
                    // playing, so the bar advances between broadcasts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only while this list is the one playing; the time
                // label follows the thumb either way. Calls to setProgress from code have fromUser
                // false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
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

            // This is not the service's list, so the controls are reset, blinking stops and the
            // rows are redrawn to match.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Explains why the permission is needed, then opens the system write-settings screen for this
     * package. onActivityResult picks up the pending request when the user returns; declining or
     * cancelling drops it.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio622144.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    //endregion

    //region Overrides
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622144_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Only the write-settings result is handled here. The permission is checked with
     * canWriteSettings rather than through resultCode. If it is granted, the pending sound request
     * resumes in requestSetAs, which may still ask for storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestSetAs(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    /**
     * Dispatcher for the control bar. Play hands this activity's playlist to the service and
     * starts its current track, or track 0 without a playlist; pause and stop go to the service as
     * intents. Prev and next drive the service while it plays this list, and otherwise only move
     * this list's selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Setting the playlist first makes the service play this list even if it held
                    // another one. The TRACK_INDEX extra picks the track within it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes: any mode other than SEQUENTIAL switches to
                // SEQUENTIAL.
                if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                switch (getCurrentRepeatMode()) {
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
     * Menu entries carry the track's row position as item id and the action as group id, as added
     * in onCreateContextMenu. An item id of -1 is not a track position and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Group 6 is Menu.FIRST + 5, and Menu.FIRST is 1. The progress dialog's onPrepareDialog
        // starts the fetch for trackInfoItem.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);

                if (selected != null) {
                    trackInfoItem = selected;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        // Groups 1 to 3 set the track as ringtone, notification or alarm sound. The write-settings
        // permission is secured first, then storage permission in requestSetAs, and finally
        // setAsSound runs.
        switch (groupId) {
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestSetAs(REQUEST_WRITE_FOR_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_FOR_RINGTONE, itemId);
                    }
                }
                break;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestSetAs(REQUEST_WRITE_FOR_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_FOR_NOTIFICATION, itemId);
                    }
                }
                break;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestSetAs(REQUEST_WRITE_FOR_ALARM, itemId);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_FOR_ALARM, itemId);
                    }
                }
                break;
            // Group 4 shares the track's description. When describeItem returns an empty string,
            // for example for an item with neither title nor uri, the station name is shared
            // instead.
            case 4:
                if (canShare) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);

                        if (selected != null) {
                            String description = describeItem(selected);
                            String text = description.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, stationIndex))
                                    : description;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
            // Group 11 downloads a cacheable, non-live track and plays it afterwards. The cache
            // side gets a PendingIntent that starts AudioService at this track of this playlist,
            // carrying a second PendingIntent that starts the playlist load.
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);

                    if (selected != null && selected.isCacheable() && !selected.trackType.isLiveStream()) {
                        // Each PendingIntent takes a fresh request code from RequestCodes.next().
                        // Without one, a PendingIntent whose intent differs from an existing one
                        // only in extras would be matched to it and keep its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", list.id);
                        }

                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio622144_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio622144_PlaylistManager.createLoadIntent(this, "Audio622144_playlist.json");
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // With the cache service bound, download is called directly. Otherwise the
                        // same request goes out as a DOWNLOAD intent with AUTOPLAY set and the
                        // play PendingIntent attached.
                        if (service != null) {
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without playing: the download is queued on the bound service, or
            // sent as a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                // download
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);

                    if (selected != null && selected.isCacheable() && !selected.trackType.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.queueDownload(selected.uri);
                        }
                    }
                }
                break;
            // Group 13 cancels a download. It needs the bound cache service; without it, nothing
            // happens.
            case 13:
                // cancel
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);

                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Groups 16 and 17 pause or stop, but only when the chosen row is the current track of
            // the playlist the service holds. Auto-resume is turned off first.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // play from start
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // For the playing track, the service seeks to 0 and the cache service's saved
                    // position is reset too. For any other track only the saved position is reset,
                    // which needs the cache service. Rows are redrawn only if something changed.
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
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
            case 19:
                // clear
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);

                    if (selected != null) {
                        // Deletes the cached file through the bound service, or with a DELETE
                        // intent to AudioCacheService when it is not bound.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(selected.uri);
                        }
                    }
                }
                break;
            // Groups not listed here go to the base class, and its result is returned. Handled
            // groups return true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Wires up the controls, restores saved state and reads the launch extras. It then obtains the
     * playlist either by asking PlaylistManager or by building it from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio622144_activity_title);
        // The music controls are inflated from a stub. NO_ID keeps the id declared in the inflated
        // layout instead of replacing it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // These lookups run after the stub is inflated, so views from the inflated layout can be
        // found.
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

        // create a RecyclerView for the Playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // layoutManager is shared with saveListIndex and restoreListIndex.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            // If the activity is being re-created, retrieve values from the Bundle
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open info dialog or a fetch still in progress both count as getting track info,
            // which makes loadPlaylist below ask for a maximum age of 0.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check for launch flags
        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // AutoPlayTrack names a track to play once everything is ready, or -1 for none. A
            // launch from the notification suppresses auto-playing track 0.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A recreated activity, one with saved state, never auto-plays track 0.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // If PlaylistManager is already loading, its broadcasts will deliver the playlist, so no
        // new request is sent here.
        if (!Audio622144_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio622144_track_types,
                    R.array.Audio622144_track_files);

            if (playlistExpandable) {
                // load the Playlist via the PlaylistManager service
                needRefreshAction = true;
                // maxAge is 86400000 ms (24 hours) normally, and 0 when track info was open or
                // being fetched.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            } else {
                // create a static Playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.templateName = "Audio622144/playlist_124";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio622144_track_files,
                        R.array.Audio622144_track_titles,
                        R.array.Audio622144_track_descriptions,
                        R.array.Audio622144_track_types);
                resourceBuilder.source = Playlist.Source.AUTOMATIC;
                resourceBuilder.shuffleMode = getCurrentShuffleMode();
                resourceBuilder.repeatMode = getCurrentRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                // The static list is complete at once, so refreshList can show it and auto-play if
                // the service is already bound.
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On recreation the bundle has already supplied these flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio622144_track_types, R.array.Audio622144_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion that is still running gets its spinner back.
            if (Audio622144_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.setupAds(this, layout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the control color from the toolbar theme.
        // onToolbarSwatchReady may later supply a concrete text color.
        applyToolbarColor(-1);
    }

    /**
     * Creates the two track-info dialogs. removeDialog discards a dialog, so the next showDialog
     * for that id builds a new one here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater i = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog hosts it. The view is kept so
                // onPrepareDialog and onSaveInstanceState can reach its children.
                trackInfoView = i.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag means the dialog is no longer treated as open
                                // by onPrepareDialog or onSaveInstanceState.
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling has an effect only while a fetch task is running: the task is
                // cancelled with interruption, the fetch state is cleared and the progress dialog
                // is discarded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    /**
     * The refresh item is captured only when needRefreshAction is set. A spinner requested before
     * the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Ads are set up again in the same container once the delayed load is signalled.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, layout);
    }

    /**
     * Cancels any running metadata fetch, drops the service reference and stops the blink timer.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Returns true for actions fully handled here. The shuffle items, and the repeat items when
     * there is no playlist, still fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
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
            // The scroll position is saved before expansion replaces the list, so refreshList can
            // restore it afterwards.
            case R.id.refresh: {
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            // While the service has a prepared track, the now-playing text is shared (unless it is
            // no_track), followed by the uri of a remote item. Otherwise this playlist's current
            // item is described. For example, now-playing "Song" on a remote item gives
            // listening_to("Song"), a space and the uri.
            case R.id.share: {
                String description = "";

                if (audioService != null && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();

                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }

                        description += currentItem.uri;
                    }
                } else if (playlist != null) {
                    // -1 means there is no current track, which leaves the description empty so
                    // the station-name fallback applies.
                    int playlistIndex = playlist.getCurrentIndex();

                    if (playlistIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        description = describeItem(currentItem);
                    }
                }

                // The station name is the last fallback, so the shared text is never empty.
                if (description.length() == 0) {
                    String siteName = StationNames.getName(this, stationIndex);
                    description = getString(R.string.listening_to, siteName);
                }

                Intent sendIntent = new Intent();
                String msg = description;
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                handled = true;
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, so it can be restored on return or after a
     * refresh.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Runs on each showDialog. For the info dialog it copies the trackInfo fields into the views,
     * hiding the heading, separator line and text of any empty section. For the progress dialog it
     * starts the metadata fetch that will later replace it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skipped when the dialog is not meant to be open, or when its view was never
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    View view;
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        // An empty title falls back to track_has_no_title, so the top of the
                        // dialog is never blank.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        textView.setText(title);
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

                            // The scroll is restored in a posted runnable, so it runs after the
                            // new text has been laid out.
                            view = trackInfoView.findViewById(R.id.scrollview);

                            if (view != null) {
                                final ScrollView scrollView = (ScrollView) view;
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The item is captured in a final local because the listeners below run later,
                // when trackInfoItem may already have been cleared.
                final AudioItem item = trackInfoItem;

                if (item != null) {
                    // Live streams get their metadata from ShoutcastInfoTask. If this uri already
                    // came back empty, the empty result is shown without a request.
                    if (item.trackType.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            TrackInfoListener listener = new TrackInfoListener() {
                                @Override
                                public void onTrackInfoUpdated(final StreamMetadata info) {
                                    showTrackInfo(item, info);
                                }
                            };

                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // For files, the listener ignores the fetched info and passes null to
                        // showTrackInfo, so the dialog shows only the title and description.
                        trackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoUpdated(final StreamMetadata info) {
                                showTrackInfo(item, null);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;

                            try {
                                String url = item.uri;
                                // Asset tracks are opened relative to the playlist folder. For
                                // example, folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder leaves the uri as it is.
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }

                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed in a posted runnable.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Each time the menu is shown, it checks the submenu entries for the current shuffle and
     * repeat modes, so changes made from the control bar are reflected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set the correct checked item for shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                item = subMenu.findItem(getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on
                );

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // set the correct checked item for repeat mode
        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                int repeatItem;
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        repeatItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItem = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItem = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(repeatItem);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code names the sound type and pendingItemIndex names the track. An empty result
     * array means the prompt was cancelled. The pending state is cleared on every path, granted or
     * not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_WRITE_FOR_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_WRITE_FOR_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Runs when the activity returns from stopped. For an expandable playlist, ads are reset, then
     * the list is re-expanded if the manager's status is EXPANDED or reloaded from the file if it
     * is SAVED. Any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio622144_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // load the saved playlist
                loadPlaylist(86400000L);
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
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves enough to rebuild the info dialog, a pending fetch, the refresh spinner and the title.
     * The scroll offset is written only while the dialog is showing; otherwise onCreate restores
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers the four local receivers. Each step is
     * guarded so a repeated onStart does not bind or register twice. It then refreshes the
     * controls from whatever service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);

        // bind to the AudioService
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed, and playerConnection receives it
            // asynchronously.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // register listener for audio state changes (started, stopped, paused, etc.)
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

        // listen for ringtone set notifications
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // listen for playlist manager updates
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev731714.app796868.Audio622144.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622144.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622144.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // bind to the cache service
        if (!cacheBound) {
            // bindService's return value records whether the binding request succeeded, so onStop
            // unbinds only a binding that exists.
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
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, then releases everything
     * onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio622144_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindPending also leads to an unbind, which covers a binding whose connection has not
        // arrived yet.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // titleView and seekBar are looked up again on the next refresh. stopRefreshSpinner also
        // clears any pending spinner request.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A bgColor of -1 leaves the controls bar background unchanged. The text color is always
     * passed on, and there -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Derives activeColor, then inactiveColor from it through the toolbar theme, and tints the
     * controls. Buttons and time labels get the active color; the shuffle and repeat indicators
     * get the inactive one until their update methods recolor them. Without a toolbar theme
     * attribute, inactiveColor equals activeColor.
     */
    private void applyToolbarColor(int textColor) {
        // -1 means: take the color from the toolbar theme
        if (textColor == -1) {
            int toolbarStyleId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarStyleId != 0) {
                activeColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, toolbarStyleId));
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;
        int toolbarStyleId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarStyleId != 0) {
            inactiveColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, toolbarStyleId), activeColor);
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

    /**
     * Checks, in order: external storage, a playlist, a valid index, that the track is not a live
     * stream and, for ringtones, that the device has telephony. Each failure shows a toast, most
     * of them naming the sound type. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        if (!hasExternalStorage()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(Audio622144.this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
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
     * Selects the track locally. If both the adapter item and the service exist, it gives the
     * service this playlist and starts it at that index. Clearing titleView forces the title to be
     * rewritten; when the service is not bound yet, the play intent also binds it so
     * playerConnection can update the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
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

    /**
     * statusText records the title even when the view is missing. It is saved across recreation
     * and compared with no_track elsewhere.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    //endregion

    //region Methods
    private String getTypeLabel(int ringtoneType) {
        String label;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return label;
    }
    //endregion

    //region Properties
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Only mounted storage counts; read-only or removed storage returns false.
     */
    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Settings.System.canWrite exists from API 23, where writing system settings needs the user's
     * grant. Earlier versions always return true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }
    //endregion

    //region Nested type: AudioServiceReceiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast while the service holds another playlist, so this screen's
         * controls follow only its own list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws if the STATE extra is missing or not a PlaybackState name, so
                // every STATE_CHANGED broadcast must carry a valid state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE"));
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                switch (state) {
                    // Preparing shows the new title and the pause button and zeroes the position
                    // before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // hide the blinking elapsed time label
                        stopBlink();

                        // reset the current song position display
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets position and buttons. It blanks any title other than no_track
                    // and leaves no_track as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which also starts progressTicker.
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);

                        // hide the blinking elapsed time label
                        stopBlink();
                    }
                    break;
                    // Paused makes the elapsed time blink until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // start the current time label blinking
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so they match the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are ignored until the seek bar has been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. While the service is stopped, a real title is
                // replaced by an empty string instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");

                // An error message replaces the title; a null message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    //endregion

    //region Nested type: AudioCacheServiceReceiver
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
     * Registered in onStart and unregistered in onStop, like the other receivers.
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
        // The task reads the playlist and cache service through this reference while it runs.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }
    //endregion

    //region Nested type: SetRingtoneReceiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    //endregion

    //region Nested type: PlaylistManagerReceiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded playlist replaces this one but keeps the current shuffle and repeat modes;
            // it is then synced to the service, shown and saved again. playImmediately is computed
            // before the swap: it is true when the service has no list, or holds one with this
            // playlist's id.
            if ("com.mivorio.dev731714.app796868.Audio622144.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist was loaded
                boolean playImmediately = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist loaded = Audio622144_PlaylistManager.getPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    sync(playlist);
                    refreshList();
                    updateShuffleIndicator(getCurrentShuffleMode());
                    updateRepeatIndicator(getCurrentRepeatMode());
                    // savePlaylist writes the list back through PlaylistManager with the modes
                    // just applied.
                    savePlaylist();

                    if (playImmediately) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlayerUi();

                    // Coming back to a paused session restarts the blinking time label.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist was not loaded so start expansion
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio622144.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist was expanded so update things
                boolean playImmediately = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist expanded = Audio622144_PlaylistManager.getPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    sync(playlist);
                    refreshList();
                    updateShuffleIndicator(getCurrentShuffleMode());
                    updateRepeatIndicator(getCurrentRepeatMode());

                    if (playImmediately) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev731714.app796868.Audio622144.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev731714.app796868.Audio622144.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on: it stops the spinner. valueOf throws for a
                // status that is not a PlaylistStatus name.
                String status = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Called right after the playlist field was set to newList, so current.isEqualTo(playlist)
         * compares the service's list with newList. A service playing an unrelated list keeps that
         * list. A service playing an older copy of this list gets newList, with the current track
         * carried over.
         */
        private void sync(Playlist newList) {
            // hand the new list to the service, keeping the current track index where it can be found
            if (audioService == null || newList == null) return;
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.verify();
                if (!current.isEqualTo(playlist)) {
                    if (!current.hasSameId(newList)) {
                        return;
                    }
                    // the service was playing the new list, so find the current track in it
                    int currentIndex = current.getCurrentIndex();
                    // The stored index is trusted only if it still points at the service's current
                    // item. Otherwise that item is searched for in newList, first as an item and
                    // then by uri. For example, if the service plays uri U, which is at index 5 in
                    // newList, newList's current index becomes 5; if U is absent, the index is
                    // left unchanged.
                    if (currentIndex == -1 || !AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem playing = audioService.getCurrentItem();
                        currentIndex = playing != null ? newList.indexOf(playing) : -1;
                        if (currentIndex == -1) {
                            currentIndex = playing != null ? newList.indexOfUri(playing.uri) : -1;
                        }
                    }
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the playback state makes the new list report the same player state as
                // the service.
                newList.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 0;
        }
    }
    //endregion

    //region CacheSyncTask
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Set by startCacheSync before execute. doInBackground reads the activity's playlist and
         * cacheService through it on a worker thread.
         */
        Audio622144 activity;

        /**
         * Checks each playlist item's cache record against the file on disk and against the
         * player. A missing file clears the downloaded mark, or resets a DOWNLOADED state to NONE.
         * A queued item is queued again when auto-download is on. PLAYING or STREAMING marks
         * follow the track actually playing. Returns true when a redraw is needed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playList = activity.playlist;
            boolean refreshList = false;

            if (playList != null && activity.cacheService != null) {
                // check the current cache status of each item in the list
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloaderEnabled();

                AudioService playerService = activity.audioService;
                if (playerService != null) {
                    boolean isSame = playList.hasSameId(playerService.getPlaylist());
                    // When the service plays another list, the empty item is compared instead, and
                    // every PLAYING or STREAMING mark in this list is reset to STOPPED.
                    AudioItem currentItem = isSame ? playerService.getCurrentItem() : AudioItem.empty();
                    String filePath;
                    AudioItem item;
                    int count = playList.size();

                    // isCancelled is checked before every item, so a cancelled sync, for example
                    // from onStop, ends early.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        item = playList.getItem(index);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);

                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                if (cacheItem.downloaded) {
                                    // item is protected
                                    boolean exists = false;

                                    // When the cache is disabled, exists stays false and every
                                    // protected record loses its downloaded mark. Example:
                                    // keepCache is true and the record's file is missing from the
                                    // cache directory, so setCompleted(url, false) is called and a
                                    // redraw is requested.
                                    if (keepCache) {
                                        exists = false;
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            filePath = new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).getPath();
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }

                                    if (!exists) {
                                        activity.cacheService.setCompleted(url, false);
                                        refreshList = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;

                                    // A DOWNLOADED record is either confirmed with
                                    // setCompleted(url, true) or reset to NONE; either way a
                                    // redraw is requested.
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        // item is in cache
                                        boolean exists = false;

                                        if (keepCache) {
                                            exists = false;
                                            if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                filePath = new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).getPath();
                                                File file = new File(filePath);
                                                if (file.exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }

                                        if (exists) {
                                            activity.cacheService.setCompleted(url, true);
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        refreshList = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queuing again is limited to cacheable, non-live items, the same
                                // rule the download menu actions use.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // this item should be downloading
                                    if (item.isCacheable()) {
                                        if (!item.trackType.isLiveStream()) {
                                            activity.cacheService.queueDownload(item.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSame || !isCurrentTrack)) {
                                    // A playing mark on a track other than the service's current
                                    // one is stale and becomes STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    refreshList = true;
                                }
                            }

                            // The current track is then marked from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other service state
                            // leaves the mark as it is.
                            if (isSame) {
                                if (isCurrentTrack) {
                                    // mark this item as playing/paused/streaming
                                    if (playerService.isPlaying()) {
                                        if (playerService.isStreaming()) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        }

                                        refreshList = true;
                                    } else if (playerService.isPaused()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        refreshList = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // not playing anything, so only check the downloaded files
                    int count = playList.size();
                    String filePath;
                    AudioItem item;

                    // Without a bound player, only the file checks run and playing marks are left
                    // untouched.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        item = playList.getItem(index);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                if (cacheItem.downloaded) {
                                    // item is protected
                                    boolean exists = false;

                                    if (keepCache) {
                                        exists = false;
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            filePath = new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).getPath();
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }

                                    if (!exists) {
                                        activity.cacheService.setCompleted(url, false);
                                        refreshList = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;

                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        // item is in cache
                                        boolean exists = false;

                                        if (keepCache) {
                                            exists = false;
                                            if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                filePath = new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).getPath();
                                                File file = new File(filePath);
                                                if (file.exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }

                                        if (exists) {
                                            activity.cacheService.setCompleted(url, true);
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        refreshList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }

            return refreshList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread. A cancelled task, or a pass that changed nothing, leaves the
            // list as it is.
            Boolean refreshList = (Boolean) result;

            if (!isCancelled() && refreshList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
    //endregion

    //region Fields
    private AudioCacheService cacheService;
    /**
     * Tracks the cache binding so onStart binds it once and onStop unbinds only what is bound.
     */
    private boolean cacheBound;
    /**
     * The playlist this screen shows. After playerConnection adopts the service's list, this can
     * be the same object the service holds.
     */
    private Playlist playlist;
    /**
     * Set when playerConnection connects and cleared in onDestroy.
     */
    private AudioService audioService;
    private PlaylistLoadTask playlistLoadTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    /**
     * The last title text, kept for saving and for the no_track comparisons.
     */
    private String statusText;
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabledByDefault = true;
    /**
     * Each tick flips the current-time label. stopBlink stops the timer and forces the label
     * visible, so it does not stay hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
    /**
     * Polls the service once a second while it plays. It stops rescheduling when playback stops,
     * and refreshPlayerUi starts it again.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };
    /**
     * Track index from the launch intent to play once the playlist and service are ready, or -1
     * for none.
     */
    private int autoPlayTrack = -1;
    //endregion

    //region Nested type: AudioServiceConnection
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            // The binder holds a reference to the service. If get() yields null, audioService
            // stays null and the playlist handling below is skipped.
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();

                if (currentList != null && currentList.size() != 0) {
                    // there is a playlist playing on the service
                    if (playlist.hasSameId(currentList)) {
                        playlist = currentList;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    }
                } else {
                    // nothing was playing on the service, so hand it this playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }

                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    // The request is cleared after the first attempt, whether or not playback
                    // started, so a later connection does not play it again.
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIndicator(getCurrentShuffleMode());
            updateRepeatIndicator(getCurrentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * When the cache service arrives, it selects audio_cache.dat and merges this activity's cache
     * file. The adapter is then given the service and a sync is started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");

            String fileName = "Audio622144_cache.dat";

            cacheService.loadAndMerge(fileName);

            // the rows show the tracks' cache state
            if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With cacheService null, the download, download-and-play and clear actions send
            // intents to AudioCacheService instead; cancel does nothing.
            cacheService = null;
            playlistLoadTask = null;
        }

    };
    //endregion

    //region Playlist and list callbacks
    private void savePlaylist() {
        // the playlist has been updated, so save it to the file system
        Intent intent = new Intent(
                "com.mivorio.dev731714.app796868.Audio622144.PlaylistManager.action.SAVE", null, this,
                Audio622144_PlaylistManager.class);
        // As in expandPlaylist, the list travels through the manager's static setPlaylist; the
        // intent only names the file.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622144_playlist.json");
        Audio622144_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // Does nothing until the current-time view has been looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Group ids are Menu.FIRST plus an offset. Menu.FIRST is 1, so track info is group 6 and
        // ringtone, notification, alarm and share are groups 1 to 4, matching
        // onContextItemSelected. Every item id is the row position, and an invalid position gets
        // no entries at all.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, the same check setAsSound applies.
        if (canSetRingtone && hasTelephony()) {
            menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (canSetNotification) {
            menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (canSetAlarm) {
            menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (canShare) {
            menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }
    //endregion
}
