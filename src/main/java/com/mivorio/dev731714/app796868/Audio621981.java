/*
 * Shows one audio playlist with transport controls, a seek bar and per-track context actions, and
 * drives playback through a bound AudioService. A bound AudioCacheService tracks which tracks are
 * downloaded, queued or playing. The playlist is built from resource arrays, or, when those arrays
 * can be expanded, loaded, expanded and saved by the Audio621981_PlaylistManager service, which
 * hands the result back through a static slot plus a local broadcast. onStart binds both services
 * and registers four local-broadcast receivers, and onStop undoes each of these and saves the
 * playlist. Shuffle and repeat choices persist in a private preferences file. Setting a track as
 * ringtone, notification or alarm sound first passes through the write-settings screen and the
 * storage permission, then starts SetRingtoneService.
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
 * Listens to the transport buttons (View.OnClickListener), and to row taps and long presses from
 * PlaylistAdapter. The context menus encode the action as the menu group id and the track position
 * as the item id.
 */
public class Audio621981 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Lowercases "Audio" and appends "_event", so it always returns "audio_event"; the call sites
     * discard the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Static, so shared by every instance of this activity; nothing in this class reads it.
     */
    private static boolean initialized = true;
    /**
     * One checker shared by all instances; isParentReachable asks it with this activity and the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set in serviceConnection.onServiceConnected from the binder's weak-style reference and
     * cleared only in onDestroy. Every use checks it for null, because the binding completes
     * asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * The receivers below are null while unregistered; onStart creates and registers each one only
     * when its field is null, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The LocalBroadcastManager used for every register/unregister call, so receivers only hear
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The list shown in the RecyclerView. It may be replaced by the service's own instance when
     * both carry the same id (onServiceConnected), or by the manager's freshly loaded or expanded
     * playlist (PlaylistManagerReceiver).
     */
    private Playlist playlist;

    /**
     * Root of the track-info dialog layout, created in onCreateDialog(2) and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The three text views and the seek bar are looked up lazily and cached; onStop nulls
     * trackTitleView and seekBar so the next use finds them again.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * True while dialog 2 (track info) is on screen; cleared by its OK button and by cancelling.
     * It is saved and restored so the dialog's content survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's description, read from the live ScrollView in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are exactly what dialog 2 displays; showTrackInfo fills them and
     * onPrepareDialog shows each section only when its string is non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL of the last live stream whose metadata fetch gave nothing; isNewTrackUrl compares
     * against it so the same stream is not fetched again. It is volatile because the value can be
     * written by work posted from a loader callback and read on another path.
     */
    volatile String lastFailedUrl;
    /**
     * The item whose info is being fetched while progress dialog 3 shows; it is saved as a
     * Parcelable, so a rotation during the fetch reopens the dialog with the same item.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it; showTrackInfo nulls it once a result arrives.
     */
    TrackInfoTask pendingLoader;

    /**
     * True only on a fresh launch that did not come from a notification. It asks
     * refreshPlaylistView or onServiceConnected to start track 0 once, and is then cleared.
     */
    private boolean playlistNeedsLoad;
    /**
     * Whether the track resources can be expanded by the playlist manager; when true the playlist
     * is loaded, saved and refreshed through that service rather than built in place.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Records a request to show refresh progress that arrived before refreshMenuItem existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu; it is true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;

    /**
     * All five switches start true and nothing in this class changes them. They gate the
     * context-menu entries, the share entry and the share toolbar button.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;

    /**
     * The toolbar swatch from onToolbarSwatchReady; it is also painted onto the music-controls
     * bar.
     */
    private int toolbarColor;
    /**
     * The starting value is a packed ARGB int, replaced by the theme or swatch color in
     * applyThemeColors before any icon uses it.
     */
    private int accentColor = -536870913;
    /**
     * Dimmer tint for the shuffle and repeat indicators when they are off; applyThemeColors
     * derives it from accentColor.
     */
    private int iconTint = -536870913;
    /**
     * Last text put in the track title view, kept even when the view is missing. It is saved
     * across recreation, and updatePlaybackUi and the receivers compare it with the "no track"
     * string.
     */
    private String statusText;

    /**
     * Set when the activity is retained across a configuration change and reset in onPause;
     * nothing in this class reads it.
     */
    private boolean configurationChanging;

    /**
     * The ringtone action (1 ringtone, 2 notification, 3 alarm) and track position waiting on a
     * permission round trip; -1 in both means nothing is pending. They must outlive the trip to
     * the system settings screen and the permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on first creation.
     * It is consumed once, by refreshPlaylistView or onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * serviceBinding marks a bind request in flight and serviceBound a completed connection.
     * onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Read from PodcastPreferences on every onStart; nothing in this class reads it afterwards.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Holds bindService's return value, so it is true once a binding has been requested, not only
     * after connection.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Only ever cleared, in cacheConnection.onServiceDisconnected.
     */
    private PlaylistLoadTask playlistLoader;
    /**
     * The single running cache reconciliation; startCacheSync cancels the previous one before
     * replacing it, and onStop cancels it.
     */
    private CacheStatusTask cacheSyncTask;

    /**
     * One Toast reused by showToast, so rapid shuffle or repeat toggles replace the text on screen
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Passed to StationNames.getName to build the share text when no track description is
     * available.
     */
    int mediaAppIndex = -1;

    /**
     * Builds the "listening to" text for an item: its title with artist, album and year, followed
     * by the item's address for remote items, or only the address when the item has no title.
     *
     * @param item the AudioItem
     * @return the formatted "listening to" text
     */
    private String describeNowPlaying(AudioItem item) {
        // Stays empty for a null item, so the method then returns "" and the callers fall back to
        // the station name.
        String result = "";
        String title;
        if (item != null) {
            title = item.title;
            // With a title, the artist, album and year are appended in parentheses, skipping empty
            // parts. For example, title "Song", artist "A", no album and year "1999" gives "Song
            // (A, 1999)", while only album "B" gives "Song (B)".
            if (title != null && title.length() > 0) {
                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean haveYear = false;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }
                // The opening parenthesis is added only when at least one of the three parts is
                // present, so a bare title gets no empty "()".
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // For remote items the address is appended after a space, so the shared text
                // carries both the description and where to listen.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else {
                // Without a title, the raw uri is used on its own, or "" when that is also empty.
                String name = item.uri;
                if (name != null && name.length() > 0) {
                    title = item.uri;
                }
                else {
                    title = "";
                }
            }
            result = title;
        }
        // Empty text is returned as "" rather than wrapped in the listening_to format, so callers
        // can test length() to choose a fallback.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are dropped before anything
        // touches the playlist.
        if (position < 0) {
            return;
        }
        // Moves the local cursor and asks the service to play that index; see playTrackAt.
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The menu is only built for a valid index. Each entry's item id is the track position,
        // which onContextItemSelected reads back as the track to act on.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 opens the track-info progress dialog; the header falls back to a generic
                // title when the item cannot be read.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone only makes sense on a device with a phone radio; hasPhoneService also
            // treats a missing TelephonyManager as a phone.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission. If writing is now allowed, the remembered action moves
        // on to the storage-permission step; otherwise both pending values are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values are -1 when the user came back through some other path, so nothing
                // is retried.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop are sent to the service as start intents. Prev and next go to the
     * service only when it is playing this playlist; otherwise they just move the local cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is always handed the local playlist before play, so pressing
                    // play after browsing another list switches the service to this one.
                    audioService.setPlaylist(playlist);
                    // Player type 0 is used for every start made from this activity, both on the
                    // service field and in the PLAYER_TYPE extra.
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist also guarantees audioService is non-null for the two
                // lines below.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // With no service on this playlist, only the local cursor moves and the list
                    // is redrawn to show the new current row; nothing starts playing.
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
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // Flips between the two shuffle modes; the toast text confirms the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and the toast
                // names the mode just entered.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position and the group id selects the action; an id of -1
        // belongs to some other menu and goes to super.
        int id = item.getItemId();
        if (id != -1) {
            Intent intent = null;
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: { // Ringtone
                    if (ringtoneMenuEnabled) {
                        // On Android 6.0 and later, changing the system ringtone needs the
                        // write-settings grant first, so the user is sent to that screen before
                        // the storage permission is asked for.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, id);
                        }
                        else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                }
                case 2: { // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, id);
                        }
                        else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                }
                case 17: { // Stop
                    // Stop, pause and remove-progress act on the player only when the service
                    // holds this playlist and the chosen row is its current track; otherwise stop
                    // and pause do nothing.
                    if (audioService != null && playlist != null) {
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                            audioService.playerType = 0;
                            // Turning auto-resume off keeps the service from restarting the track
                            // on its own after this explicit stop.
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                    }
                    break;
                }
                case 3: { // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, id);
                        }
                        else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                }
                case 4: { // Share
                    // The share text describes the chosen row, not the playing track; when it is
                    // empty, it falls back to the station name from mediaAppIndex.
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String shareText = describeNowPlaying(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            StationNames.getName(this, mediaAppIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 16: { // Pause
                    if (audioService != null && playlist != null) {
                        // Pause is sent only when the chosen row is the current track of the
                        // playlist the service is playing.
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                    }
                    break;
                }
                case 18: { // Remove progress
                    // Resets the saved playback position to 0. For the current track the player
                    // also seeks to 0; for any other track only the cache record changes, which
                    // needs a bound cache service.
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUri(id), 0);
                            }
                            updated = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(id), 0);
                            updated = true;
                        }
                        // The rows are redrawn only when a position was actually reset, since they
                        // show each track's progress.
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 6: { // Track info
                    // Only stores the item and opens progress dialog 3; onPrepareDialog(3) picks
                    // the matching loader and starts it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 15:
                // Groups 14 and 15 both simply play the chosen track.
                case 14: {
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Download-then-play, limited to remote tracks that are not live streams, since a
                // live stream cannot be downloaded.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.trackType.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next(), so it is not matched to an earlier
                                // PendingIntent built from an equal intent.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String trackTitle = audioItem.title;
                                // This PLAY intent is built ahead of time and handed to the cache
                                // service as a PendingIntent, to be fired when the download ends.
                                // It names the track by index and the playlist by id, plus the
                                // manager's action prefix.
                                Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio621981_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE",
                                            trackTitle);
                                }
                                // Also carries a PendingIntent that loads the saved playlist file,
                                // so the player can rebuild the playlist by id when it starts from
                                // the download without this activity.
                                Intent loadIntent = Audio621981_PlaylistManager.createLoadIntent(this,
                                        "Audio621981_playlist.json");
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                RequestCodes.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // When the cache service is bound it is called directly;
                                    // otherwise the same request goes out as a DOWNLOAD start
                                    // intent with the autoplay PendingIntent attached.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Queues a download with no autoplay, for the same kind of remote, non-live
                    // tracks.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.trackType.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY",
                                            false);
                                    startService(downloadIntent);
                                }
                                else {
                                    audioCacheService.queueDownload(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Removes the track's cached file, either directly or through a DELETE start
                    // intent when the cache service is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI",
                                        audioItem.uri);
                                startService(cacheIntent);
                            }
                            else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; without it the menu choice does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Only the stop and pause groups set this intent; it is sent after the switch so both
            // share one startService call.
            if (intent != null) {
                startService(intent);
            }
            // Reports every recognised group as handled, even when a null check meant nothing
            // happened.
            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string is used for the toolbar in onCreate.
        return getString(R.string.Audio621981_activity_title);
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
        // The class names this activity treats as parents come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first, because onStart registers every receiver through it.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);

        setToolbarTitle(R.string.Audio621981_activity_title);

        // The music_controls layout replaces the stub. NO_ID keeps the id declared inside that
        // layout instead of giving the inflated root a new one, which onToolbarSwatchReady relies
        // on when it looks up R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View viewControlsGroup = stub.inflate();
            if (viewControlsGroup == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields and reused by updatePlayPauseVisibility;
        // the other controls only need their click listener.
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

        // The layout must contain R.id.recycler, since the next line dereferences it without a
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        // Restores the dialog contents and menu flags after recreation. gettingTrackInfo is true
        // when the info dialog was open or a fetch was pending, and it changes the playlist load
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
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
                // Puts the saved status line back in the title view at once, before the service
                // reconnects.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extra is honoured only on first creation, so a rotation does not
            // restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from the notification must not jump back to track 0, so it does not ask for a
        // first-track autoplay.
        playlistNeedsLoad = (savedInstanceState == null && !fromNotification);

        // When the manager is idle, expandable resources are loaded from the saved JSON file and
        // the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Other
        // resources are built here at once.
        if (!Audio621981_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio621981_track_types, R.array.Audio621981_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long goodTime;
                // While the info dialog is showing or being fetched, a maximum age of 0 is sent in
                // place of the 86400000 ms (one day) value.
                if (showingTrackInfo || gettingTrackInfo) {
                    goodTime = 0L;
                }
                else {
                    // Load the saved playlist if it's less than 24 hours old
                    goodTime = 86400000L;
                }
                loadPlaylistFromFile(goodTime);
            }
            else {
                // A fixed playlist is built from the four resource arrays, stamped with the
                // current modes and this class name, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.templateName = "Audio621981/playlist_21";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio621981_track_files,
                        R.array.Audio621981_track_titles,
                        R.array.Audio621981_track_descriptions,
                        R.array.Audio621981_track_types);
                loaded.source = Playlist.Source.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else {
            // A load is already running, so none is started. The expandable flag is worked out
            // only on fresh creation because a restored one was saved, and the refresh spinner is
            // shown if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio621981_track_types, R.array.Audio621981_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio621981_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);

        // -1 asks for the theme's control color; the toolbar swatch replaces it later in
        // onToolbarSwatchReady.
        applyThemeColors(-1);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stored in displayRotation; nothing in this class reads it afterwards.
            displayRotation = display.getRotation();
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it
        // loads; onPrepareDialog fills or starts each one every time it appears.
        switch (id) {
            case 2: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Kept in trackInfoView because onPrepareDialog and onSaveInstanceState look up
                // its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clearing the flag on OK or cancel stops the dialog from
                                    // reappearing after the next recreation.
                                    showingTrackInfo = false;
                                }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request builds a new one. It only acts while a loader is still recorded.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingLoader != null) {
                            pendingLoader.cancel(true);
                            pendingLoader = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry is forced into the toolbar with its icon when enabled, and removed from
        // the menu otherwise.
        if (shareButtonEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item exists only for expandable playlists; keeping a reference lets
        // showRefreshAction and hideRefreshAction expand or collapse its action view.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request that arrived before the menu was built.
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands off to the parent's three-argument overload, which builds the rest of the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Sets up the ad layout again once the parent's delayed ad load fires, as in onCreate.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch so its callback does not post dialog work to a destroyed
        // activity.
        if (pendingLoader != null) {
            pendingLoader.cancel(true);
            pendingLoader = null;
        }
        pendingItem = null;
        audioService = null;
        // Stops the pause blink timer, whose runnable touches timeCurrentView.
        blinkController.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that set handled to false let super.onOptionsItemSelected see the same item as
        // well.
        boolean handled = true;
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;
        Intent intent = null;
        int id = item.getItemId();
        switch (id) {
            // This entry always just shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before the refresh so the rebuilt list returns to
                // the same row.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Shuffle entries apply the mode without a toast; the submenu check mark is the
            // feedback.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries take effect only when a playlist exists; otherwise they pass to
                // super.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.share:
            {
                String shareText = "";
                // Prefers the service's live now-playing text when it is prepared, skipping the
                // "no track" placeholder, and appends the address of a remote current item.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeNowPlaying(currentItem);
                }
                // As a last resort the station name is shared, so the share text is never empty.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, mediaAppIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            default:
                handled = false;
                break;
        }

        // super runs only for items not handled here.
        return handled ||
                super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreScrollPosition can return to it
        // when the list is next shown.
        saveScrollPosition();
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (artist, album, year, stream status, description) is shown with its
                // heading and divider only when its text is non-empty, and hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String labelText;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            labelText = trackInfoTitle;
                        }
                        else {
                            // A track without a title still shows a placeholder rather than an
                            // empty line.
                            labelText = getString(R.string.track_has_no_title);
                        }
                        textView.setText(labelText);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textLine = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setText(trackInfoArtist);
                            textLine.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textLine = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setText(trackInfoAlbum);
                            textLine.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textLine = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setText(trackInfoYear);
                            textLine.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textLine = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setText(trackInfoShoutcast);
                            textLine.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textLine = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setText(trackInfoDescription);
                            textLine.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description text has been
                            // laid out; scrolling before layout would be clamped to 0.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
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
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Chooses the loader by item kind: stream metadata for live streams, a
                // file-descriptor reader for bundled assets, or a stream reader for other tracks.
                // Each one reports to showTrackInfo.
                if (pendingItem != null) {
                    final AudioItem audioItem = pendingItem;
                    if (audioItem.trackType.isLiveStream()) {
                        // A live stream that failed last time is not fetched again; it is shown at
                        // once with the empty-metadata marker.
                        if (isNewTrackUrl(audioItem.uri)) {
                            pendingItem = audioItem;
                            TrackInfoListener listener = new TrackInfoListener() {
                                public void onTrackInfoUpdated(StreamMetadata trackInfo) {
                                    showTrackInfo(audioItem, trackInfo);
                                }
                            };
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(listener);
                            pendingLoader = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                        else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = audioItem;
                        TrackInfoListener loader = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoUpdated(StreamMetadata trackInfo) {
                                showTrackInfo(audioItem, trackInfo);
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(loader);
                            pendingLoader = assetTask;
                            try {
                                String filePath = audioItem.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                // Assets live under the playlist's folder; for example, folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    filePath = playlistFolder + "/" + filePath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the progress dialog removed, without showing any info.
                                e.printStackTrace();
                                pendingLoader = null;
                                pendingItem = null;
                                // Removal is posted so it happens after onPrepareDialog returns
                                // instead of while the dialog is being prepared.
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
                        else {
                            StreamInfoTask streamTask = new StreamInfoTask(loader);
                            pendingLoader = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else {
                    // No pending item, for example after a restore without one, so the progress
                    // dialog is simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Puts the check mark on the submenu entries that match the stored shuffle and repeat
        // modes each time the menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int subMenuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(subMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subMenuId;
                switch (repeatMode) {
                    // An unexpected repeat mode falls through to the OFF entry.
                    default:
                    case OFF:
                        subMenuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        subMenuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subMenuId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(subMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone action itself (1, 2 or 3), as passed to
        // requestPermissions, and the track comes from pendingTrackIndex. A denial does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Pending values are cleared after every result, including codes passed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist resyncs with the manager: an already expanded
        // playlist is expanded again, and a saved one is reloaded if under a day old.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio621981_PlaylistManager
                    .getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read in onCreate; a pending item means the progress dialog reopens
        // and refetches after recreation.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog, and only while it is showing; otherwise
        // the last stored value is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playback mode preference is read again each time the screen starts.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // serviceBinding is set before bindService so a repeat onStart before the connection
        // arrives does not bind twice. Each binding sends START with player type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null,
                    this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Player broadcasts: state, now-playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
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

        // Results from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Load, not-loaded, saved, expanded and error results from this activity's playlist
        // manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio621981.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621981.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621981.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // bind to the cache service
        if (!cacheBound) {
            // cacheBound records whether the bind request was accepted, so onStop unbinds only a
            // binding that exists.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Cache status, download, delete and load broadcasts, which drive the row redraws and
        // startCacheSync.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Draws the controls at once from whatever service reference is already held;
        // onServiceConnected redraws when the binding completes.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the playlist on every stop unless the manager is already saving it.
        if (playlistExpandable && !Audio621981_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The cache sync task is cancelled so it does not keep reading this activity's fields
        // after stop.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when the connection is still pending, then clears both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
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

        // These view references are dropped so the next use looks them up again, and
        // progressUpdater stops once it finds seekBar null.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears any queued request for it.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // A swatch of -1 leaves toolbarColor and the controls bar unchanged; the accent is still
        // reapplied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyThemeColors(int swatchColor) {
        // -1 means take the control color from the toolbar theme, when that theme attribute
        // resolves to a resource. Any other value is the swatch accent itself.
        if (swatchColor == -1) {
            int theme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, theme));
            }
        }
        else {
            accentColor = swatchColor;
        }
        // iconTint starts as the accent and is replaced by the theme's inactive shade of it, used
        // for the shuffle and repeat indicators in their off state.
        iconTint = accentColor;
        int theme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            iconTint = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, theme), accentColor);
        }
        // Play, pause, prev, next and the time and title texts all use the full accent; the two
        // mode indicators use iconTint.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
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
            textView.setTextColor(accentColor);
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); on older releases the permission is
        // granted at install, so the check always passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        // Other platforms don't require WRITE_SETTINGS
        return true;
    }

    private boolean cachedFileExists(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise checks
        // for the file under the service's cache directory.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for shuffle and repeat modes, separate from the activity's own
        // getPreferences file used for the scroll position.
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. The playlist, then the service, then OFF are used only when
        // loadRepeatMode returns null, which happens only when no preferences object is available.
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, with SEQUENTIAL as the last default.
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void hideRefreshAction() {
        // Collapsing the action view stops the refresh spinner; progressPending is cleared even
        // when the menu item does not exist yet.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so only a device that reports
        // PHONE_TYPE_NONE loses the ringtone option.
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        else {
            return false;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isNewTrackUrl(String url) {
        // A null url is never treated as new; any other url is new unless it equals the last
        // failed one.
        return url != null && !url.equals(lastFailedUrl);
    }

    private boolean isPlayingCurrentPlaylist() {
        // Compares playlists by id, not by instance, so a service copy of this playlist still
        // counts as this playlist.
        return audioService != null && playlist != null &&
                playlist.hasSameId(audioService.getPlaylist());
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key defaults to OFF. A stored string that names no RepeatMode constant
            // makes valueOf throw IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key defaults to SEQUENTIAL; the key name differs from the field it fills.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private void loadPlaylistFromFile(long maxAgeMilliseconds) {
        // Asks the manager to read the saved JSON file if it is no older than the given age; the
        // outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent serviceIntent = new Intent("com.mivorio.dev731714.app796868.Audio621981.PlaylistManager.action.LOAD",
                null, this, Audio621981_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621981_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }

    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev731714.app796868.Audio621981.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio621981_PlaylistManager.class);
        // The skeleton playlist with the current modes is put in the manager's static slot before
        // the service starts, because the service takes its template from there and the intent
        // carries only resource ids.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio621981/playlist_21";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio621981_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio621981_track_files);
        serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio621981_track_titles);
        serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio621981_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio621981_track_types);
        serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621981_playlist.json");
        // Asks the manager to save after expanding, and shows the spinner until PLAYLIST_EXPANDED
        // or an ERROR_EXPANDING status hides it.
        serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshAction();
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        String ringtoneTypeLabel;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                ringtoneTypeLabel = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                ringtoneTypeLabel = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                ringtoneTypeLabel = getString(R.string.ringtone);
                break;
            }
            default: {
                // Only the three RingtoneManager types used in this class are valid; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
        return ringtoneTypeLabel;
    }

    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created once and later just given the new playlist, so the
            // RecyclerView keeps its adapter across reloads.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio621981));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            // Each new playlist starts a fresh cache reconciliation, then the saved scroll
            // position is restored.
            startCacheSync();
            restoreScrollPosition();
            // Autoplay needs both the playlist and the service; if the service is not bound yet,
            // onServiceConnected makes the same decision later.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playlistChanged = !playlist.hasSameId(audioService.getPlaylist());
                    // && binds tighter than ||, so this plays when the service is stopped, or when
                    // it is paused on a different playlist; a track already playing elsewhere
                    // keeps playing.
                    if (audioService.isStopped() ||
                            audioService.isPaused() && playlistChanged) {
                        playTrackAt(autoPlayTrack);
                    }
                    // The autoplay request is consumed whether or not it played.
                    autoPlayTrack = -1;
                }
                else if (playlistNeedsLoad) {
                    boolean playlistChanged = !playlist.hasSameId(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            audioService.isPaused() && playlistChanged) {
                        playTrackAt(0);
                    }
                }
                else {
                    // With no autoplay and no first load, it returns early without touching
                    // playlistNeedsLoad.
                    return;
                }
                playlistNeedsLoad = false;
            }
        }
    }

    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // The action and track are stored first, because the rationale dialog and the permission
        // prompt both finish in other callbacks.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system advises explaining the request, a confirm dialog asks first; OK
            // requests the permission with the stored code and Cancel clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio621981.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // The action code doubles as the permission request code, so
                // onRequestPermissionsResult can map 1, 2 or 3 back to the ringtone type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Storage permission already granted, so the service starts at once and the pending
            // values are cleared.
            switch (requestCode) {
                case 1: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system write-settings page for this package, and the
                                // user's return arrives in onActivityResult as request 50.
                                Intent settingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            }
                            // Any button other than OK, or cancelling the dialog, drops the
                            // pending action.
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void restoreScrollPosition() {
        // Uses the activity-private preferences, the same file saveScrollPosition writes; with
        // nothing saved it scrolls to 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Records the first fully visible row, or 0 when none is, such as an empty list.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state and current index are stored alongside the scroll position
                    // when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev731714.app796868.Audio621981.PlaylistManager.action.SAVE", null,
                this, Audio621981_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621981_playlist.json");
        // The manager reads the playlist from its static slot, so the slot is set before the
        // service is started.
        Audio621981_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The new mode goes to the service, the local playlist, the indicator icon and the
        // preferences file, so getRepeatMode returns it from now on.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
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

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            // The local playlist is reshuffled at once when shuffle turns on.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service's list is shuffled only when it is a different object; when it is the same
        // instance as the local playlist, it was already shuffled above.
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = false;
                if (playlist != null) {
                    if (!serviceList.isSameInstance(playlist)) {
                        reshuffle = true;
                    }
                }
                else {
                    reshuffle = true;
                }
                if (reshuffle) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        // OK and Cancel share one listener, which tells them apart by the which argument;
        // dismissing the dialog calls the cancel listener instead.
        builder
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        AlertDialog confirmDialog = builder.create();
        confirmDialog.show();
    }

    private void showRefreshAction() {
        // Without a menu item yet, the request is kept in progressPending and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Called by the info loaders. The UI work is posted through the activity's handler, and the
     * loader state is cleared first so a cancel no longer targets the finished task.
     */
    void showTrackInfo(AudioItem audioItem, StreamMetadata trackInfo) {
        pendingLoader = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem finalItem = audioItem;
            final StreamMetadata finalTrackInfo = trackInfo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The reference comparison with StreamMetadata.empty() marks that no
                    // metadata was fetched. In that case, or for a file, only the item title is
                    // shown and the stream section is left empty; a file shows its tags.
                    boolean hasInfo = finalTrackInfo != null && finalTrackInfo != StreamMetadata.empty();
                    // Only a live stream with real metadata gets the extra lines; for example,
                    // song title "Live Set" makes the title the item title, a blank line, then
                    // "Live Set".
                    if (!hasInfo || !finalItem.trackType.isLiveStream()) {
                        trackInfoTitle = finalItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineEnding = System.getProperty("line.separator");
                        if (finalTrackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = finalItem.title + lineEnding + lineEnding +
                                    finalTrackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = finalItem.title;
                        }
                        // The stream section lists, on separate lines, the online or offline state
                        // (offline when status is 0), the current and unique listeners, the peak,
                        // the maximum and the bitrate.
                        trackInfoShoutcast =
                                getString(finalTrackInfo.status == 0 ?
                                        R.string.metadata_status_offline :
                                        R.string.metadata_status_online) + lineEnding +
                                        getString(R.string.metadata_current_listeners,
                                                finalTrackInfo.currentListeners,
                                                finalTrackInfo.uniqueListeners) + lineEnding +
                                        getString(R.string.metadata_peak_listeners,
                                                finalTrackInfo.peakListeners) + lineEnding +
                                        getString(R.string.metadata_max_listeners,
                                                finalTrackInfo.maxListeners) + lineEnding +
                                        getString(R.string.metadata_bitrate,
                                                finalTrackInfo.bitrate);
                    }
                    // Tag fields are blank when no metadata came back, while the description
                    // always comes from the item.
                    trackInfoArtist = hasInfo ? finalTrackInfo.artist : "";
                    trackInfoAlbum = hasInfo ? finalTrackInfo.album : "";
                    trackInfoYear = hasInfo ? finalTrackInfo.year : "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields are set before showDialog(2), so onPrepareDialog fills the views
                    // from them.
                    showDialog(2);
                    // A live stream that gave nothing is remembered, so the next request for it
                    // skips the fetch.
                    if (!hasInfo && finalItem.trackType.isLiveStream()) {
                        lastFailedUrl = finalItem.uri;
                    }
                }
            });
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK and ALL_TRACKS end with the full accent tint applied after the switch; OFF
            // returns early with the dimmer iconTint.
            switch (repeatMode) {
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                }
                case OFF:
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SEQUENTIAL, or any other mode, gets the dim tint and returns; SHUFFLE falls out of
            // the switch to the accent tint.
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;

                case SHUFFLE:
                    break;
            }
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // The Toast is created once with empty text and then only has its text replaced.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The local cursor moves even when there is no service or row, so a later play starts
            // from here.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter, so nothing is sent when the adapter has no item at
        // that position.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            // The service gets this playlist, player type 0 and auto-resume off, then a PLAY
            // intent with the track index.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // If not yet bound, it binds with the same play intent; otherwise the controls are
            // redrawn at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so it survives into
        // onSaveInstanceState and later comparisons.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeCurrent(String timeCurrent) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeCurrent);
        }
    }

    private void setTimeTotal(String timeTotal) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeTotal);
        }
    }

    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and a phone radio when the type is ringtone. Each failure shows a toast naming
        // the problem.
        if (!isExternalStorageMounted()) {
            String ringtoneTypeLabel = getRingtoneTypeLabel(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel),
                    Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    String ringtoneTypeLabel = getRingtoneTypeLabel(ringtoneType);
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel),
                            Toast.LENGTH_LONG).show();
                }
                else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
                else {
                    // The service receives the item, the playlist folder for locating asset files,
                    // and the RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void updatePlayPauseVisibility(boolean playing) {
        // Pause shows only while this playlist is the one playing; otherwise play shows, so
        // exactly one of the two is visible.
        final boolean isPlayingThisPlaylist =
                playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlayingThisPlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlayingThisPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on each call and kept in the field that progressUpdater and
        // the receivers use.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service is playing this playlist; otherwise
            // everything resets to 0:00 and "no track".
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's maximum is the track duration, in the same units as
                    // getCurrentPosition and TimeFormatter.format.
                    int trackLength = audioService.getDuration();
                    seekBar.setMax(trackLength);
                    // The title is replaced by the service text only when nothing real is shown,
                    // so an error or status message already on screen is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String timeCurrentLabel;
                    // -1 means the position is not known, which shows as 0 and "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeCurrentLabel = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeCurrentLabel = "0:00";
                    }
                    setTimeCurrent(timeCurrentLabel);
                    int duration = audioService.getDuration();
                    String timeTotalLabel = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTimeTotal(timeTotalLabel);
                    if (audioService.isPlaying()) {
                        // The first tick is scheduled one second out; progressUpdater reschedules
                        // itself while playback lasts.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is installed on every redraw; only drags by the user seek, and only
                // while this playlist is the one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // Rows are redrawn so no row still shows a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopBlink() {
        // Stopping the timer alone could leave the label INVISIBLE mid-blink, so it is forced
        // visible.
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the current-time label on and off while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the current-time label and flips blinkVisible, so the label
            // flashes while the timer runs.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible;
    /**
     * Created with the activity, so runnables posted to it from loader callbacks run on the thread
     * that built the activity.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each tick copies the service position to the bar and label, and schedules the next
            // tick only while the service reports playing. It also stops once onStop nulls
            // seekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    String label;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        label = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        label = "0:00";
                    }
                    setTimeCurrent(label);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; the cast assumes AudioService
            // returns a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The controls are redrawn once the connection exists, and the timer starts blinking
            // if this playlist is paused.
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // When the service already holds tracks with this playlist's id, its instance
                // replaces the local one, so both share one current index and mode.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.hasSameId(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    // The service has no tracks yet; give it the local playlist.
                    audioService.setPlaylist(playlist);
                    // After handing over the local list, the service uses player type 0 with
                    // auto-resume off.
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }
                // Uses the same rule as refreshPlaylistView: play when stopped, or when paused on
                // a different playlist.
                boolean playlistChanged = !playlist.hasSameId(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && playlistChanged;
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    // The autoplay request and the first-load flag are both consumed here, so
                    // refreshPlaylistView cannot repeat the start.
                    autoPlayTrack = -1;
                    playlistNeedsLoad = false;
                }
                else if (playlistNeedsLoad) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    playlistNeedsLoad = false;
                }
            }
            // The icons follow the stored modes, now that the playlist or service can back them
            // up.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, so its null checks
            // still pass.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the player connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file and merges in this activity's own cache file before
            // the rows are given the service.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio621981_cache.dat");

            // the rows show the tracks' cache state
            if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            // Reconciles cache records now that the service can be reached, even if the playlist
            // came first.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the loader and audioCacheService along with the binding.
            audioCacheService = null;
            playlistLoader = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both result actions are received but neither changes the screen.
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file's records are checked against the files on disk; any other
            // change redraws the rows' cache state.
            if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                // Not every broadcast is an incremental change, so a freshly loaded cache gets a
                // full reconciliation, while any other broadcast only redraws the rows.
                startCacheSync();
            } else if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Starts a new CacheStatusTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            // The old task is cancelled but not awaited; it checks isCancelled in its loops and
            // skips its redraw once cancelled.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheStatusTask();
        // The task reads the playlist, the services and the views through this reference, so it is
        // set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist, so another
            // screen's playback does not drive these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            String status;
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                status = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a null or unknown value
                // makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
                switch (state) {
                    // Playing redraws the whole control block and stops the blink; Paused shows
                    // play and starts blinking the time.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlink();
                        break;
                    }
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Preparing shows the new title, shows pause and resets the position to 0:00
                    // before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // Stopped resets the bar and buttons; a real title is blanked while the "no
                    // track" placeholder stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlink();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows, which show each track's play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The bar and time label jump to the position in the broadcast, for example
                    // after a seek.
                    int seekPosition =
                            intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. While stopped, new text is blanked unless the
                // title already shows the placeholder, matching the Stopped case above.
                if (nowPlaying == null ||
                        nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                // A player error message replaces the title line.
                status = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio621981.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the local playlist is replaced: true when the service has no
                // playlist, or holds one with the old local id.
                boolean playlistChanged = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio621981_PlaylistManager
                        .getCurrentPlaylist();
                // The manager's playlist is adopted with the stored modes, handed to the service,
                // shown and saved back through savePlaylist.
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replacePlaylists(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlaybackUi();
                    // As in onServiceConnected, a paused track of this playlist starts the blink.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev731714.app796868.Audio621981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file was usable, so the playlist is built by expanding the resources
                // instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev731714.app796868.Audio621981.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, without saving, since the expand request asked
                // the manager to save; the spinner is hidden whether or not a playlist arrived.
                boolean playlistChanged = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio621981_PlaylistManager
                        .getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replacePlaylists(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev731714.app796868.Audio621981.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev731714.app796868.Audio621981.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // stops the spinner, and other statuses change nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }

        private void replacePlaylists(Playlist modifiedPlaylist) {
            // Hands the new playlist to the service while keeping its current track. In both
            // callers playlist already refers to modifiedPlaylist when this runs.
            if (audioService != null && modifiedPlaylist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null) {
                    Playlist.verify();

                    // When the service holds another playlist object, carry its current track over
                    if (!serviceList.isSameInstance(playlist)) {
                        // A service playing some other playlist (different id) is left untouched.
                        if (!serviceList.hasSameId(modifiedPlaylist)) {
                            return;
                        }
                        // The service list's own index is kept if it still points at the service's
                        // current item. Otherwise that item is looked up in the new list, first by
                        // item and then by uri; for example, a track at index 3 that now sits at 5
                        // becomes current index 5.
                        int trackIndex = serviceList.getCurrentIndex();
                        if (trackIndex == -1 ||
                                !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                            // Look up the service's current track in the new playlist.
                            AudioItem currentTrack = audioService.getCurrentItem();
                            if (currentTrack != null) {
                                trackIndex = modifiedPlaylist.indexOf(currentTrack);
                                if (trackIndex == -1) {
                                    trackIndex = modifiedPlaylist.indexOfUri(currentTrack.uri);
                                }
                            }
                            else {
                                trackIndex = -1;
                            }
                        }
                        // An index that cannot be found (-1) leaves the new list's current index
                        // as it was.
                        if (modifiedPlaylist.isValidIndex(trackIndex)) {
                            modifiedPlaylist.setCurrentIndex(trackIndex);
                        }
                    }
                    // The new list takes the service's playback state, so its rows show the right
                    // play or pause state.
                    modifiedPlaylist.playerState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(modifiedPlaylist);
                audioService.playerType = 0;
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state
    final class CacheStatusTask extends AsyncTask {
        Audio621981 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // storageReadable reflects the cache setting; with caching off, every downloaded
                // record counts as missing its file.
                boolean storageReadable = CacheSettings.isCacheEnabled();
                boolean downloadsAllowed = CacheSettings.isDownloaderEnabled();
                AudioService playerService = activity.audioService;
                if (playerService != null) {
                    // The current item is only meaningful when the service plays this playlist;
                    // otherwise the empty item stands in, and isCurrent is not acted on.
                    boolean playingThisPlaylist = currentPlaylist.hasSameId(playerService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? playerService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // Each pass checks isCancelled, so startCacheSync or onStop can stop a long
                    // reconcile early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged downloaded whose file is gone, or which is
                                // unreadable with caching off, is marked not completed.
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Reads the record's state field for the queue and playing checks.
                                CacheItem.CacheState status = cacheItem.state;
                                // With downloads allowed, queued remote non-live tracks are handed
                                // back to the download queue.
                                if (downloadsAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused. When it is neither, the record is
                            // left as it is.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!playerService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only the file checks run: a downloaded record whose file is
                    // missing is un-completed, and a DOWNLOADED record is completed or reset
                    // depending on its file.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        // A record whose flag and file agree is skipped, so
                                        // changed stays false for it.
                                        continue;
                                    }
                                    activity.audioCacheService.setCompleted(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed to Boolean for onPostExecute; false when nothing was touched or there was no
            // playlist or cache service.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread after the loop; the rows are redrawn only when a record
            // changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
