/*
 * Runs a screen that lists one playlist of audio tracks, plays them through a bound AudioService
 * and manages their downloaded copies through a bound AudioCacheService. The playlist is either
 * built straight from resource arrays or, when expandable, is loaded, expanded and saved by
 * Audio622033_PlaylistManager, which answers through local broadcasts that replace the playlist
 * field. onStart binds both services and registers four local receivers, and onStop undoes all of
 * it, so the service and receiver fields are only live between those calls. Binding and loading
 * can finish in either order, so auto-play asked for by the launch intent waits in autoPlayIndex
 * or autoPlayPending until both a playlist and a service exist, in refreshList or in the playback
 * connection's callback. Long-press menus set tracks as ringtone, notification or alarm sound,
 * share a description, manage cached copies, or open a track info dialog filled by a background
 * task.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as click listener for the control buttons wired in onCreate, and passes itself to the
 * PlaylistAdapter that refreshList creates, so row taps and row context menus come back here.
 */
public class Audio622033
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it to check this activity against the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * Last background color from onToolbarSwatchReady, also painted on the music controls bar.
     */
    private int toolbarBackgroundColor;
    /**
     * Copy of the text last passed to setTrackTitle, kept even when the title view is missing. It
     * is saved as StatusText and compared with the no_track string to tell whether a real title is
     * showing.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; the code checks it for
     * null throughout, since it stays null until the first connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once bindService accepted the cache request; it keeps onStart from binding twice and
     * tells onStop to unbind.
     */
    private boolean cacheBound;
    /**
     * Null until the cache connection is up. The adapter and CacheSyncTask read it, and the cache
     * actions fall back to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs: startCacheSync cancels the previous task and onStop cancels the
     * current one.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved on recreation and reapplied after the
     * description is set; showTrackInfo resets it to 0 for each newly shown track.
     */
    int trackInfoScrollY;
    /**
     * Track info dialog contents, filled by fillTrackInfo and written to the views by
     * onPrepareDialog; all of them survive recreation through the saved state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. onContextItemSelected sets
     * it before showDialog(3), and showTrackInfo or a cancel clears it. It is saved as
     * GettingTrackInfo, so a fetch starts again after recreation.
     */
    AudioItem mediaItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask task;
    /**
     * Uri of the last live stream whose info came back without metadata; onPrepareDialog skips a
     * new fetch for the same uri and shows empty info at once. Saved under LastBad7Html.
     */
    volatile String lastHtml;
    /**
     * True when Playlist.isExpandable accepts the track resource arrays; such playlists go through
     * the playlist manager for loading, expansion and saving instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification; whichever of refreshList and
     * the playback connection first finds both a playlist and a service plays track 0 and clears
     * it.
     */
    private boolean autoPlayPending;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded as a busy indicator; null before the menu is
     * built or when refreshNeeded removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that showRefresh ran before refreshItem existed, so onCreateOptionsMenu expands it
     * once the menu is built; saved across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; only expandable playlists set it.
     */
    private boolean refreshNeeded;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; onPrepareDialog
     * fills the views only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoadTask cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton imgPlayButton;
    private ImageButton imgPauseButton;
    /**
     * Resource id handed to StationNames.getName to build the share text when a track gives none.
     */
    int sourceResId = -1;
    /**
     * Pending set-as-sound request while permission dialogs are open. The type (1 ringtone, 2
     * notification, 3 alarm) doubles as the permission request code and the arg is the row index;
     * both go back to -1 once the request is handled or refused.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionArg = -1;
    /**
     * Loaded from PodcastPreferences in each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * One Toast reused by showToast, so each message updates the same toast.
     */
    private Toast toast = null;
    /**
     * Tint for play, pause, previous, next, the title and times, and for active shuffle and repeat
     * indicators; the initial value holds only until applyToolbarColors runs at the end of
     * onCreate.
     */
    private int accentColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators, derived from accentColor by
     * applyToolbarColors.
     */
    private int iconColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop; serviceBinding
     * marks a bind request in flight so onStart and playTrack do not bind twice. onStop unbinds
     * when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the ringtone, notification, alarm and share entries; each gates both adding the
     * context menu entry and acting on it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Blink phase: the next BlinkTimer tick shows the time label when true and hides it when
     * false, then flips.
     */
    private boolean timeVisible = false;
    /**
     * Created with the looper of the thread that builds the activity, so posted runnables run on
     * the UI thread; showTrackInfo relies on this when a task callback calls it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int screenRotation = -1;
    /**
     * Row to play from the launch intent's AutoPlayTrack extra, read only on a fresh creation; -1
     * means none. It wins over autoPlayPending and is cleared after one attempt.
     */
    private int autoPlayIndex = -1;

    /**
     * Playback connection: on connect it redraws the controls, settles which playlist the service
     * holds, then runs any auto-play the launch asked for.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service taken from the binder is checked for null in each use below.
            Audio622033.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio622033.this.serviceBound = true;
            // Runs before the playlist is settled, so the controls first show what the service was
            // already doing.
            Audio622033.this.refreshPlaybackUi();
            // A service paused on this playlist makes the current time blink at once.
            if (Audio622033.this.audioService != null && Audio622033.this.isPlayingCurrent()
                    && Audio622033.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio622033.this.startBlink();
            }
            if (Audio622033.this.playlist != null && Audio622033.this.audioService != null) {
                Playlist servicePlaylist = Audio622033.this.audioService.getPlaylist();
                // A non-empty service list that hasSameId with the activity's replaces the activity's
                // copy, and the adapter is pointed at it too. The activity then follows the
                // service's own instance, with its current index and order. A non-empty list that
                // differs is left playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio622033.this.playlist.hasSameId(servicePlaylist)) {
                        Audio622033.this.playlist = servicePlaylist;
                        Audio622033.this.audioService.playerType = 0;
                        Audio622033.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio622033.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A missing or empty service list is replaced by the activity's list, so the
                    // service can play rows from this screen.
                    Audio622033.this.audioService.setPlaylist(Audio622033.this.playlist);
                    Audio622033.this.audioService.playerType = 0;
                    Audio622033.this.audioService.setAutoResume(false);
                }
                // Auto-play may interrupt only a stopped service, or one paused on another
                // playlist. Example: paused on this same playlist gives false and the pause is
                // kept; paused on a different playlist gives true.
                boolean canAutoPlay = Audio622033.this.audioService.isStopped()
                        || (Audio622033.this.audioService.isPaused()
                        && !Audio622033.this.playlist.hasSameId(Audio622033.this.audioService.getPlaylist()));
                // Both markers are cleared even when canAutoPlay is false, so a later reconnect
                // never starts playback nobody asked for.
                if (Audio622033.this.autoPlayIndex >= 0) {
                    if (canAutoPlay)
                        Audio622033.this.playTrack(Audio622033.this.autoPlayIndex);
                    Audio622033.this.autoPlayIndex = -1;
                    Audio622033.this.autoPlayPending = false;
                } else if (Audio622033.this.autoPlayPending) {
                    if (canAutoPlay)
                        Audio622033.this.playTrack(0);
                    Audio622033.this.autoPlayPending = false;
                }
            }
            // The icons are drawn after the playlist is settled, since getShuffleMode and
            // getRepeatMode can fall back to the playlist or the service.
            Audio622033.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps its last value.
            Audio622033.this.serviceBound = false;
        }
    };

    /**
     * Cache connection: stores the service, selects and loads the cache files, attaches the
     * service to the rows and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio622033.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio622033.this.cacheBound = true;
            // The shared file is selected before loadAndMerge reads this screen's own cache file;
            // the sync started below then checks the entries against disk.
            Audio622033.this.cacheService.selectFile("audio_cache.dat");
            Audio622033.this.cacheService.loadAndMerge("Audio622033_cache.dat");

            // the rows show the tracks' cache state
            if (Audio622033.this.recyclerView != null && Audio622033.this.recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) Audio622033.this.recyclerView.getAdapter()).setCacheService(Audio622033.this.cacheService);
            }
            // Started here as well as in refreshList, so a sync runs whichever of playlist and
            // cache service arrives last; CacheSyncTask changes nothing while either is null.
            Audio622033.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheBound stays as is; onStop still unbinds.
            Audio622033.this.cacheService = null;
            Audio622033.this.cacheHelper = null;
        }
    };

    // Toggles the current time label so it blinks while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks before the label has been looked up are skipped.
            if (Audio622033.this.currentTimeView != null) {
                if (Audio622033.this.timeVisible) {
                    Audio622033.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the label's space, so the row does not
                    // shift on each blink.
                    Audio622033.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio622033.this.timeVisible = !Audio622033.this.timeVisible;
            }
        }
    });

    /**
     * Pulls the position from the service once a second while it plays; the chain ends on the
     * first tick that finds playback not running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio622033.this.audioService != null) {
                if (Audio622033.this.seekBar != null) {
                    int position = Audio622033.this.audioService.getCurrentPosition();
                    // -1 reports no position; the bar receives it unchanged and the label shows
                    // 0:00.
                    if (position != -1) {
                        Audio622033.this.seekBar.setProgress(position);
                        Audio622033.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio622033.this.seekBar.setProgress(position);
                        Audio622033.this.setCurrentTime("0:00");
                    }
                    // Reposted on the seek bar's own message queue, one second later.
                    if (Audio622033.this.audioService.isPlaying()) {
                        Audio622033.this.seekBar.postDelayed(Audio622033.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. Example: title "Song", artist "A", album "B", year "1999" gives "Song
     * (A, B, 1999)", and with only a year it gives "Song (1999)". An item with a link gets a space
     * and its uri appended. Without a title, the uri alone is used, with no metadata or link. A
     * null item gives an empty description. A non-empty result is wrapped in listening_to, and an
     * empty one is returned as "".
     */
    private String describeItem(AudioItem item) {
        String desc;
        if (item == null) {
            desc = "";
        } else if (item.title == null || item.title.length() <= 0) {
            if (item.uri != null && item.uri.length() > 0) {
                desc = item.uri;
            } else {
                desc = "";
            }
        } else {
            desc = item.title;
            boolean hasArtist = item.artist != null && item.artist.length() > 0;
            boolean hasAlbum = item.album != null && item.album.length() > 0;
            boolean hasYear = item.year != null && item.year.length() > 0;
            // The parenthesis appears only when some metadata exists; parts present are joined
            // with a comma and space.
            if (hasArtist || hasAlbum || hasYear) {
                desc = desc + " (";
                if (hasArtist) {
                    desc = desc + item.artist;
                    if (hasAlbum) {
                        desc = desc + ", " + item.album;
                    }

                    if (hasYear) {
                        desc = desc + ", " + item.year;
                    }
                } else if (hasAlbum) {
                    desc = desc + item.album;
                    if (hasYear) {
                        desc = desc + ", " + item.year;
                    }
                } else if (hasYear) {
                    desc = desc + item.year;
                }

                desc = desc + ")";
            }

            // Remote items also carry their uri. Example: "Song (A)" becomes "Song (A) " followed
            // by the uri.
            if (item.isRemote()) {
                if (desc.length() > 0) {
                    desc = desc + " ";
                }

                desc = desc + item.uri;
            }
        }

        // desc is the format argument of listening_to.
        return desc.length() > 0 ? this.getString(R.string.listening_to, desc) : "";
    }

    /**
     * Sets a row as a sound once write-settings access is granted. It stores the request, then
     * acts at once when storage permission is held, asks for the permission directly, or first
     * explains why in a confirm dialog. Grants come back through onRequestPermissionsResult with
     * the type as request code.
     */
    private void setSoundWithPermission(int type, int arg) {
        this.pendingPermissionType = type;
        this.pendingPermissionArg = arg;
        // A result other than 0, PERMISSION_GRANTED, means writing to external storage is not
        // allowed yet.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -1 for the OK button and -2 for Cancel; OK asks for the
                        // permission using the stored type as request code.
                        switch (which) {
                            case -2:
                                Audio622033.this.pendingPermissionType = -1;
                                Audio622033.this.pendingPermissionArg = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio622033.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio622033.this.pendingPermissionType);
                                return;
                            default:
                                Audio622033.this.pendingPermissionType = -1;
                                Audio622033.this.pendingPermissionArg = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio622033.this.pendingPermissionType = -1;
                        Audio622033.this.pendingPermissionArg = -1;
                    }
                });
            } else {
                // No explanation needed: the permission is asked for straight away with the type
                // as request code.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Already granted: types 1, 2 and 3 map to sound types 1, 2 and 4. Example: an alarm
            // request (3, 5) calls setAsSound(5, 4).
            switch (type) {
                case 1:
                    this.setAsSound(arg, 1);
                    break;
                case 2:
                    this.setAsSound(arg, 2);
                    break;
                case 3:
                    this.setAsSound(arg, 4);
                    break;
                default:
                    break;
            }

            // Cleared so a later onActivityResult does not replay the request.
            this.pendingPermissionType = -1;
            this.pendingPermissionArg = -1;
        }
    }

    /**
     * Asks Audio622033_PlaylistManager to read the saved playlist file, passing how old it may be;
     * the outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and not loaded starts an expansion. Callers pass one day, 86400000 ms, or 0 when an info
     * dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622033.PlaylistManager.action.LOAD", null, this, Audio622033_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622033_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * StreamMetadata.empty() is compared by identity and means there is no metadata. With a live
     * stream's metadata, the title becomes the item title, a blank line, then the song title if
     * present. The SHOUTcast section then gets five lines: status, current and unique listeners,
     * peak, maximum, and bitrate. A file's metadata gives artist, album and year; without metadata
     * they are cleared, so their sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata info) {
        String shoutcast;
        // Metadata counts only when non-null and not the shared empty instance, compared by
        // identity.
        boolean hasInfo = info != null && info != StreamMetadata.empty();
        if (hasInfo && item.trackType.isLiveStream()) {
            // Uses the platform line separator, so the title reads item title, a blank line, then
            // the song title.
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // Any nonzero status picks the online string; 0 picks offline.
            shoutcast = this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator + this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + separator + this.getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + separator + this.getString(R.string.metadata_max_listeners, info.maxListeners)
                    + separator + this.getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = hasInfo ? info.artist : "";
        this.trackInfoAlbum = hasInfo ? info.album : "";
        this.trackInfoYear = hasInfo ? info.year : "";
        // The description always comes from the item, with or without metadata.
        this.trackInfoDescription = item.description;
    }

    /**
     * Receives fetched metadata, or StreamMetadata.empty() when none could be read. Clearing task
     * and mediaItem first marks the fetch as finished, so onSaveInstanceState stops storing a
     * pending item. The UI work is posted to the handler because the call can come from a task
     * callback.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        this.task = null;
        this.mediaItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a fresh one.
                    Audio622033.this.removeDialog(3);
                    Audio622033.this.fillTrackInfo(item, info);
                    // A newly shown track opens at the top of its description.
                    Audio622033.this.trackInfoScrollY = 0;
                    Audio622033.this.showingTrackInfo = true;
                    Audio622033.this.showDialog(2);
                    // A live stream with no metadata records its uri, so asking again for the same
                    // stream shows empty info without another fetch.
                    if (item.trackType.isLiveStream() && (info == null || info == StreamMetadata.empty())
                            && Audio622033.this.isDifferentHtml(item.uri)) {
                        Audio622033.this.lastHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and toasts message when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist plist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (plist != null) {
            plist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When both fields hold the same instance, it was already shuffled above, so a
                // second shuffle is skipped.
                if (this.playlist == null || !plist.isSameInstance(this.playlist)) {
                    plist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // getShuffleMode reads this key before any playlist or service.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle drawable in iconColor; SHUFFLE keeps the
     * current drawable and tints it with accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imgShuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imgShuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imgShuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgShuffleIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imgShuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imgShuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgShuffleIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * OFF shows the repeat drawable in iconColor, ONE_TRACK the repeat-one drawable in
     * accentColor, and ALL_TRACKS the repeat drawable ending in accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imgRepeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imgRepeatIndicator != null) {
            switch (mode) {
                case OFF:
                    imgRepeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgRepeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imgRepeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imgRepeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imgRepeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgRepeatIndicator.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    imgRepeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imgRepeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgRepeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies a repeat mode to the service and the activity's playlist, redraws the indicator,
     * stores it under REPEAT_MODE and toasts a non-empty message; menu items pass null to skip the
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by which (-1 OK, -2 Cancel); closing
     * by back or an outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * holds this screen's playlist. Each button view is looked up when first needed.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying && this.isPlayingCurrent()) {
            showPause = true;
        }

        if (this.imgPlayButton == null) {
            this.imgPlayButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.imgPlayButton != null) {
            if (showPause) {
                this.imgPlayButton.setVisibility(View.GONE);
            } else {
                this.imgPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.imgPauseButton == null) {
            this.imgPauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.imgPauseButton != null) {
            if (showPause) {
                this.imgPauseButton.setVisibility(View.VISIBLE);
            } else {
                this.imgPauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Names are resolved inside the cache service's directory. Example: "a.mp3" checks the file
     * a.mp3 in that directory. With no cache service, or a null or empty name, the result is
     * false.
     */
    private boolean isCachedFileAvailable(String path) {
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getCacheDirectory(), path).exists();
    }

    /**
     * Compares a uri with lastHtml. Example: lastHtml null and uri "x" gives true; asking again
     * after lastHtml became "x" gives false; a null uri always gives false.
     */
    private boolean isDifferentHtml(String newHtml) {
        boolean different = false;
        if (newHtml != null && !newHtml.equals(this.lastHtml)) {
            different = true;
        }

        return different;
    }

    /**
     * Stores the pending request and asks the user to allow changing system settings. OK opens the
     * system screen for this package with request code 50, and onActivityResult checks again and
     * resumes through setSoundWithPermission; Cancel, back or an outside touch drop the request.
     */
    private void requestWriteSettings(int type, int arg) {
        this.pendingPermissionType = type;
        this.pendingPermissionArg = arg;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio622033.this.pendingPermissionType = -1;
                        Audio622033.this.pendingPermissionArg = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                        Audio622033.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio622033.this.pendingPermissionType = -1;
                        Audio622033.this.pendingPermissionArg = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio622033.this.pendingPermissionType = -1;
                Audio622033.this.pendingPermissionArg = -1;
            }
        });
    }

    // Adopts the loaded playlist into the service, keeping the service's current track when both lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // When the service list isEqualTo the activity's, no index is carried over and
                // only the player state is copied.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service list from another playlist is left alone: the method returns
                    // without handing the new list over.
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept only while it still names the service's
                    // current item; otherwise that item is searched in the new list, first as an
                    // item and then by uri. Example: current item at index 4 in the service list
                    // and at index 2 in the new one sets index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Not found gives -1, which isValidIndex rejects, so the new list keeps its
                    // own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, which saveListState later
                // stores.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // From here on the service plays the freshly loaded list. playerType is reset to 0, as
            // at every other hand-over in this class.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }

        }
    }

    /**
     * Looks the view up lazily; a layout without it ignores the call.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * Derives the two control tints and paints the music controls with them. -1 means no color was
     * given, so accentColor comes from the toolbar theme's control color; without that theme
     * attribute it keeps its earlier value. iconColor is the theme's inactive variant of the
     * accent, or the accent itself without a theme.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            int themeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context theme = ColorInfo.getThemedContext(this, themeId);
                this.accentColor = ColorInfo.getControlColor(theme);
            }
        } else {
            this.accentColor = accentColor;
        }

        this.iconColor = this.accentColor;
        int themeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context theme = ColorInfo.getThemedContext(this, themeId);
            this.iconColor = ColorInfo.getInactiveColor(theme, this.accentColor);
        }

        ImageView egVolumeIcon = (ImageView)this.findViewById(R.id.play);
        if (egVolumeIcon != null) {
            egVolumeIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        egVolumeIcon = (ImageView)this.findViewById(R.id.pause);
        if (egVolumeIcon != null) {
            egVolumeIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView egVolumeText = (TextView)this.findViewById(R.id.track_title);
        if (egVolumeText != null) {
            egVolumeText.setTextColor(this.accentColor);
        }

        egVolumeText = (TextView)this.findViewById(R.id.time_current);
        if (egVolumeText != null) {
            egVolumeText.setTextColor(this.accentColor);
        }

        egVolumeIcon = (ImageView)this.findViewById(R.id.prev);
        if (egVolumeIcon != null) {
            egVolumeIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        egVolumeIcon = (ImageView)this.findViewById(R.id.next);
        if (egVolumeIcon != null) {
            egVolumeIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Both mode indicators take iconColor here.
        egVolumeIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (egVolumeIcon != null) {
            egVolumeIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        egVolumeIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (egVolumeIcon != null) {
            egVolumeIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        egVolumeText = (TextView)this.findViewById(R.id.time_total);
        if (egVolumeText != null) {
            egVolumeText.setTextColor(this.accentColor);
        }

    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone for ringtones (type 1).
     * SetRingtoneService does the work and reports back with RINGTONE_SET or ERROR.
     */
    private void setAsSound(int index, int type) {
        // External storage is checked before the playlist or the item.
        if (isStorageMounted()) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist's folder and the sound type 1, 2 or 4 go to
                        // SetRingtoneService, which reports back as RINGTONE_SET or ERROR.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Lazy lookup; the blink timer toggles this same view's visibility.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * Plays one row: marks it current in the activity's list, hands that list to the service and
     * sends the PLAY action with the index. If the service is not bound yet, the same intent is
     * used to bind and the connection callback redraws the controls; otherwise they are redrawn
     * now.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The row is read from the adapter; with no item there or no service yet, only the current
        // index has changed.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi write the now-playing text
            // again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }

    /**
     * Returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Names sound types 1, 2 and 4; callers map menu type 3 to 4 first. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 4:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * statusText is updated even without a view, so saved state and the no_track comparisons stay
     * in step.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Builds a template playlist with the current modes and hands it to the manager through
     * setLoadedPlaylist before starting the EXPAND service, so it is in place when the service
     * runs. The intent names the four resource arrays and the playlist file and asks for a save
     * after expanding; the result comes back as PLAYLIST_EXPANDED, and the refresh progress runs
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622033.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio622033_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio622033/playlist_67";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio622033_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622033_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622033_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622033_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622033_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622033_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefresh();
    }

    /**
     * Shows the current playlist: creates the adapter the first time or swaps its list, attaches
     * the cache service (null until bound), starts a cache sync and restores the saved scroll.
     * With a service bound it then runs pending auto-play by the same rule as the playback
     * connection: only a stopped service, or one paused on another playlist, is interrupted.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio622033));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        ((PlaylistAdapter) this.recyclerView.getAdapter()).setCacheService(this.cacheService);
        this.startCacheSync();

        this.restoreScroll();
        if(this.playlist != null && this.audioService != null) {
            boolean isSamePlaylist;
            if(this.autoPlayIndex >= 0) {
                isSamePlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrack(this.autoPlayIndex);
                }

                // The requested row gets one attempt only.
                this.autoPlayIndex = -1;
            } else {
                if(!this.autoPlayPending) {
                    // Nothing is pending, so the auto-play step ends here.
                    return;
                }

                isSamePlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrack(0);
                }
            }

            // Cleared once a service and playlist were both present, whether or not playback
            // started.
            this.autoPlayPending = false;
        }

    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference comes first. loadRepeatPref returns OFF by default whenever
     * preferences exist, so the playlist, service and OFF fallbacks apply only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatPref();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShufflePref();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Same as loadRepeatPref for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Scrolls to the row saved by saveListState, or row 0 when nothing was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, plus the playlist's player
     * state and current index. Runs in onPause and before a refresh expansion.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Zeroes the seek bar and shows 0:00, looking the bar up first if needed.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Ignores playback state despite the name. It is true whenever a connected service holds a
     * playlist that hasSameId with the activity's, whether playing, paused or stopped.
     */
    private boolean isPlayingCurrent() {
        boolean playing = false;
        if (this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist())) {
            playing = true;
        }

        return playing;
    }

    /**
     * Before Android 6.0 (API 23) no runtime grant is needed to write settings, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        boolean yes = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            yes = Settings.System.canWrite(this);
        }

        return yes;
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE: a device without telephony gives false, while a
     * missing manager counts as a phone.
     */
    private boolean hasPhone() {
        boolean yes = true;
        TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == 0) {
            yes = false;
        }

        return yes;
    }

    /**
     * Starts the BlinkTimer that toggles the current time label.
     */
    private void startBlink() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount gives false.
     */
    private static boolean isStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }

        return mounted;
    }

    /**
     * Expands the refresh item's action view as progress. Before the menu exists, progressPending
     * is set instead, and onCreateOptionsMenu calls this again once the item is found.
     */
    private void showRefresh() {
        boolean startWhenReady = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startWhenReady = false;
        }

        this.progressPending = startWhenReady;
    }

    /**
     * Collapses the refresh item and drops any pending start.
     */
    private void hideRefresh() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressPending = false;
    }

    /**
     * Redraws seek bar, times, title and buttons from the service. Only a bound service holding
     * this screen's playlist counts; otherwise everything resets to the no-track state and the
     * rows redraw. The seek bar is looked up afresh each time, since onStop drops it.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrent()) {
                this.seekBar.setEnabled(true);
                int position;
                // Duration and position are read only once the service is prepared; before that
                // the bar sits at 0.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when none is showing or it reads no_track, so an
                    // error or status message stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    position = this.audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }

                    this.setCurrentTime(time);
                    position = this.audioService.getDuration();
                    String totalTime;
                    if (position != -1) {
                        totalTime = TimeFormatter.format(position);
                    } else {
                        totalTime = "0:00";
                    }

                    this.setTotalTime(totalTime);
                    // Starts the one-second progress loop while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio622033.this.audioService != null) {
                            // Dragging seeks only while this playlist is in the service, but the
                            // label follows the thumb either way.
                            if (Audio622033.this.isPlayingCurrent()) {
                                Audio622033.this.audioService.seekTo(progress);
                            }

                            Audio622033.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Hands the current list to the manager through its static slot, then starts the SAVE action
     * for the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622033.PlaylistManager.action.SAVE", null, this, Audio622033_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622033_playlist.json");
        Audio622033_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Redraws both mode indicators from the stored or fallback modes.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Stops blinking and forces the label visible, so a stop during the hidden phase does not
     * leave it blank; does nothing before the label has been looked up.
     */
    private void stopBlink() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * A row tap plays that row; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if(index < 0) {
            return;
        }

        this.playTrack(index);
        getEventKey();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row index as item id and its action as group id: 6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share, which onContextItemSelected decodes. The info entry needs
     * a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Activity title resource, read alongside the analytics calls in this class.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio622033_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the system settings screen opened by requestWriteSettings. With
     * the grant, a pending request moves on to the storage permission step; without it, the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionArg != -1) {
                    this.setSoundWithPermission(this.pendingPermissionType, this.pendingPermissionArg);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionArg = -1;
            }
        }

        // The superclass still sees every result, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands the activity's list to the service and plays its
     * current index, or 0 without a list. Previous and next go to the service only when it holds
     * this playlist; otherwise they just move the activity list's index and redraw. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
                    // PLAYER_TYPE 0 matches the playerType set on the service just above.
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrent is true only with a non-null audioService, so the calls below
                // have a service.
                if (this.isPlayingCurrent()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }

                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (this.isPlayingCurrent()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }

                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Example: ONE_TRACK moves to ALL_TRACKS and toasts repeating_all_songs.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes the row index from the item id and the action from the group id. Each handled group
     * returns true; an id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // mediaItem must be set before showDialog(3), since onPrepareDialog starts the fetch from
        // it.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(index);
                if (selected != null) {
                    this.mediaItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 need write-settings access first, then storage permission; both steps
        // remember type and index.
        switch(groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, index);
                    } else {
                        this.requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, index);
                    } else {
                        this.requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, index);
                    } else {
                        this.requestWriteSettings(3, index);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent result = null;
                    if(this.playlist != null) {
                        AudioItem shared = this.playlist.getItem(index);
                        if(shared != null) {
                            String text = this.describeItem(shared);
                            // A row with neither title nor uri gets a line built from the station
                            // name.
                            if(text.length() == 0) {
                                text = this.getString(R.string.listening_to, StationNames.getName(this, this.sourceResId));
                            }

                            result = new Intent("android.intent.action.SEND");
                            result.setType("text/plain");
                            result.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (result != null) {
                        this.startActivity(result);
                    }
                }
                break;
            // Group 11 downloads a row and plays it afterwards: a PLAY intent naming this row, the
            // playlist id, the manager prefix, the title and a pending load of the playlist file
            // is wrapped in a PendingIntent and handed to the download. Live streams and rows that
            // are not cacheable are ignored.
            case 11:
                if (this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(index);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.trackType.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents from matching, and so
                        // replacing, earlier ones.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = cacheItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622033_PlaylistManager.getPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio622033_PlaylistManager.createLoadIntent(this, "Audio622033_playlist.json");
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(autoplayIntent != null) {
                            // With the cache service bound the download is called directly;
                            // otherwise the same request goes out as a DOWNLOAD intent.
                            if(this.cacheService != null) {
                                this.cacheService.download(cacheItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", cacheItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(cacheIntent);
                            }
                            getEventKey();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 only queues the download, with no playback afterwards.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent result = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            result.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                            result.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            this.startService(result);
                        } else {
                            this.cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Group 13 cancels a download and needs the bound cache service.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                this.playTrack(index);
                getEventKey();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row the service is currently on in this playlist.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
                    this.audioService.playerType = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
                    this.audioService.playerType = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Group 18 restarts a row: the current row seeks to 0, and with a cache service the
            // stored position of any row resets to 0. Rows redraw only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setPlaybackPosition(this.playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setPlaybackPosition(this.playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, directly or through a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem deleted = this.playlist.getItem(index);
                    if (deleted != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", deleted.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.cacheService.deleteCachedFile(deleted.uri);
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
     * Builds the screen and starts getting the playlist. Order: inflate the music controls stub,
     * wire the buttons, set up the list, restore saved fields, read auto-play from the launch
     * intent, build or request the playlist, then volume keys, ads and colors. The services are
     * bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio622033_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.imgPlayButton == null) {
            this.imgPlayButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.imgPlayButton != null) {
            this.imgPlayButton.setOnClickListener(this);
        }

        if (this.imgPauseButton == null) {
            this.imgPauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.imgPauseButton != null) {
            this.imgPauseButton.setOnClickListener(this);
        }

        ImageButton imgPrevButton = (ImageButton)this.findViewById(R.id.prev);
        if (imgPrevButton != null) {
            imgPrevButton.setOnClickListener(this);
        }

        ImageButton imgNextButton = (ImageButton)this.findViewById(R.id.next);
        if (imgNextButton != null) {
            imgNextButton.setOnClickListener(this);
        }

        ImageButton imgShuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imgShuffleIndicator != null) {
            imgShuffleIndicator.setOnClickListener(this);
        }

        ImageButton imgRepeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imgRepeatIndicator != null) {
            imgRepeatIndicator.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, so adapter updates skip a relayout of
        // it.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoreIndex = false;
        // restoreIndex records that the info dialog was showing or a fetch was pending.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoreIndex |= this.showingTrackInfo;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.mediaItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            restoreIndex |= this.mediaItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // The menu flags come back so the refresh item and its progress survive recreation.
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Only a fresh creation reads AutoPlayTrack, so recreation does not play again.
            this.autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from a notification returns to what is playing instead of starting track 0.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading, its broadcast will deliver the playlist, so only
        // the flags are set.
        if (!Audio622033_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio622033_track_types, R.array.Audio622033_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Restoring the info dialog passes 0 instead of one day as the maximum age.
                long maxAgeMillis = this.showingTrackInfo || restoreIndex ? 0L : 86400000L;
                this.loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that is not expandable is built in place from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.templateName = "Audio622033/playlist_67";
                expander = expander.fromResources(this, R.array.Audio622033_track_files, R.array.Audio622033_track_titles, R.array.Audio622033_track_descriptions, R.array.Audio622033_track_types);
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.activityClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio622033_track_types, R.array.Audio622033_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Audio622033_PlaylistManager.isExpanding(this)) {
                this.showRefresh();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);

        // onDelayedAdLoad repeats this setup.
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.screenRotation = display.getRotation();
        }

        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info from a view kept in trackInfoView, and OK or cancel end
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch
     * and removes the dialog. Contents are filled in onPrepareDialog, which runs on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio622033.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio622033.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(this.getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled and cleaned up; with none, cancelling
                        // just closes the dialog.
                        if (Audio622033.this.task != null) {
                            Audio622033.this.task.cancel(true);
                            Audio622033.this.task = null;
                            Audio622033.this.mediaItem = null;
                            Audio622033.this.removeDialog(3);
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
     * Pins share as an icon when shareInMenu is set, and removes it otherwise. The refresh item
     * stays only when refreshNeeded, and a progress start that came too early is replayed now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInMenu) {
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

        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefresh();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Sets up ads in the content ad layout again after the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the item, the service reference and the blink timer
     * before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if(this.task != null) {
            this.task.cancel(true);
            this.task = null;
        }

        this.mediaItem = null;
        this.audioService = null;
        this.blinkHelper.stop();
        super.onDestroy();
    }

    /**
     * Returns true for handled items; false sends the item on to the superclass too, which the
     * shuffle items do after applying their mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // This item only ever shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list can return to it.
                this.saveListState();
                this.expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Share text, in order: now-playing text plus the remote uri from a prepared service;
            // else the activity list's current item described; else the station name.
            case R.id.share:
                String text = "";
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    // A service reporting no_track as its text does not count as a title.
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }

                    AudioItem current = this.audioService.getCurrentItem();
                    if(current != null && current.isRemote()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + current.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }

                if(text.length() == 0) {
                    text = this.getString(R.string.listening_to, StationNames.getName(this, this.sourceResId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll and playback index each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 and starts the fetch for dialog 3. In dialog 2 each section (artist, album,
     * year, SHOUTcast, description) shows its heading, line and text only when its string is
     * non-empty, and an empty title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView heading_text_view = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if(heading_text_view != null) {
                    String text;
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    } else {
                        text = this.getString(R.string.track_has_no_title);
                    }

                    heading_text_view.setText(text);
                }

                View header_of_artist = this.trackInfoView.findViewById(R.id.artist_heading);
                View line_separator_of_artist = this.trackInfoView.findViewById(R.id.artist_line);
                TextView description_textview_of_artist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(header_of_artist != null) {
                        header_of_artist.setVisibility(View.VISIBLE);
                    }

                    if(line_separator_of_artist != null) {
                        line_separator_of_artist.setVisibility(View.VISIBLE);
                    }

                    if(description_textview_of_artist != null) {
                        description_textview_of_artist.setText(this.trackInfoArtist);
                        description_textview_of_artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(header_of_artist != null) {
                        header_of_artist.setVisibility(View.GONE);
                    }

                    if(line_separator_of_artist != null) {
                        line_separator_of_artist.setVisibility(View.GONE);
                    }

                    if(description_textview_of_artist != null) {
                        description_textview_of_artist.setVisibility(View.GONE);
                    }
                }

                View heading_text_view_of_album = this.trackInfoView.findViewById(R.id.album_heading);
                View line_of_album = this.trackInfoView.findViewById(R.id.album_line);
                TextView album_text_view = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading_text_view_of_album != null) {
                        heading_text_view_of_album.setVisibility(View.VISIBLE);
                    }

                    if(line_of_album != null) {
                        line_of_album.setVisibility(View.VISIBLE);
                    }

                    if(album_text_view != null) {
                        album_text_view.setText(this.trackInfoAlbum);
                        album_text_view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading_text_view_of_album != null) {
                        heading_text_view_of_album.setVisibility(View.GONE);
                    }

                    if(line_of_album != null) {
                        line_of_album.setVisibility(View.GONE);
                    }

                    if(album_text_view != null) {
                        album_text_view.setVisibility(View.GONE);
                    }
                }

                View heading_text_view_of_year = this.trackInfoView.findViewById(R.id.year_heading);
                View line_of_year = this.trackInfoView.findViewById(R.id.year_line);
                TextView year_text_view = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading_text_view_of_year != null) {
                        heading_text_view_of_year.setVisibility(View.VISIBLE);
                    }

                    if(line_of_year != null) {
                        line_of_year.setVisibility(View.VISIBLE);
                    }

                    if(year_text_view != null) {
                        year_text_view.setText(this.trackInfoYear);
                        year_text_view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading_text_view_of_year != null) {
                        heading_text_view_of_year.setVisibility(View.GONE);
                    }

                    if(line_of_year != null) {
                        line_of_year.setVisibility(View.GONE);
                    }

                    if(year_text_view != null) {
                        year_text_view.setVisibility(View.GONE);
                    }
                }

                View heading_text_view_of_shoutcast = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View line_of_shoutcast = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast_text_view = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading_text_view_of_shoutcast != null) {
                        heading_text_view_of_shoutcast.setVisibility(View.VISIBLE);
                    }

                    if(line_of_shoutcast != null) {
                        line_of_shoutcast.setVisibility(View.VISIBLE);
                    }

                    if(shoutcast_text_view != null) {
                        shoutcast_text_view.setText(this.trackInfoShoutcast);
                        shoutcast_text_view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading_text_view_of_shoutcast != null) {
                        heading_text_view_of_shoutcast.setVisibility(View.GONE);
                    }

                    if(line_of_shoutcast != null) {
                        line_of_shoutcast.setVisibility(View.GONE);
                    }

                    if(shoutcast_text_view != null) {
                        shoutcast_text_view.setVisibility(View.GONE);
                    }
                }

                View heading_text_view_of_description = this.trackInfoView.findViewById(R.id.description_heading);
                View line_of_description = this.trackInfoView.findViewById(R.id.description_line);
                TextView description_text_view = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading_text_view_of_description != null) {
                        heading_text_view_of_description.setVisibility(View.VISIBLE);
                    }

                    if(line_of_description != null) {
                        line_of_description.setVisibility(View.VISIBLE);
                    }

                    if(description_text_view != null) {
                        description_text_view.setText(this.trackInfoDescription);
                        description_text_view.setVisibility(View.VISIBLE);
                        // The saved offset is posted, so it applies after the new text has been
                        // laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio622033.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading_text_view_of_description != null) {
                        heading_text_view_of_description.setVisibility(View.GONE);
                    }

                    if(line_of_description != null) {
                        line_of_description.setVisibility(View.GONE);
                    }

                    if(description_text_view != null) {
                        description_text_view.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Dialog 3 picks a task by item kind: ShoutcastInfoTask for live streams,
            // AssetInfoTask for bundled assets, StreamInfoTask otherwise; each reports through
            // showTrackInfo.
            final AudioItem item = this.mediaItem;
            if (item != null) {
                if(item.trackType.isLiveStream()) {
                    // A live stream already known to lack metadata skips the fetch and shows empty
                    // info at once.
                    if(this.isDifferentHtml(item.uri)) {
                        this.mediaItem = item;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfoUpdated(StreamMetadata info) {
                                Audio622033.this.showTrackInfo(item, info);
                            }
                        };
                        ShoutcastInfoTask trackInfoTask = new ShoutcastInfoTask(callback);
                        this.task = trackInfoTask;
                        trackInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                this.mediaItem = item;
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfoUpdated(StreamMetadata info) {
                        Audio622033.this.showTrackInfo(item, info);
                    }
                };
                if(item.isAsset()) {
                    AssetInfoTask trackInfoTask = new AssetInfoTask(callback);
                    this.task = trackInfoTask;

                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        trackInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.task = null;
                        this.mediaItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio622033.this.removeDialog(3);
                                    Audio622033.this.showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask trackInfoTask = new StreamInfoTask(callback);
                this.task = trackInfoTask;
                trackInfoTask.execute(new String[]{item.uri});
                return;
            }

            // No item to fetch: the progress dialog is removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio622033.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int shuffleMenuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuItemSub = shuffleSubMenu.findItem(shuffleMenuItemId);
                if (shuffleMenuItemSub != null) {
                    shuffleMenuItemSub.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatMenuItemSub = repeatSubMenu.findItem(repeatItemId);
                if (repeatMenuItemSub != null) {
                    repeatMenuItemSub.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the set-as types from setSoundWithPermission, and a grant calls
     * setAsSound with 1, 2 or 4. An empty grantResults, which an interrupted request gives, does
     * nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // 0 is PERMISSION_GRANTED.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPermissionArg, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPermissionArg, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPermissionArg, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionArg = -1;
    }

    /**
     * On return to a stopped screen with an expandable playlist, ads are reset and the manager's
     * status decides: EXPANDED expands again, SAVED reloads with a one-day age limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio622033_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    /**
     * Raises retainingInstance, lowered again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores dialog, title and menu state under the keys onCreate reads back. The scroll offset is
     * read live from the dialog only while it shows; otherwise it is not written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while a fetch is pending, so onCreate's restoreIndex sees it.
        if (this.mediaItem != null) {
            outState.putParcelable("GettingTrackInfo", this.mediaItem);
        }

        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback and cache services and registers the four local receivers, each guarded
     * so a repeated start does not double up; onStop reverses every step. The final
     * refreshPlaybackUi draws the no-track state until the connection callback redraws.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlaybackMode(this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intentStart = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
            // The START action only serves the bind; BIND_AUTO_CREATE creates the service when it
            // is not running.
            intentStart.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            this.bindService(intentStart, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter audioBroadcastFilter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            audioBroadcastFilter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioBroadcastFilter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            audioBroadcastFilter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            audioBroadcastFilter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            audioBroadcastFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioBroadcastFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622033.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev731714.app796868.Audio622033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev731714.app796868.Audio622033.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev731714.app796868.Audio622033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev731714.app796868.Audio622033.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // bind to the cache service
        if (!this.cacheBound) {
            // cacheBound takes bindService's result; 1 is BIND_AUTO_CREATE.
            this.cacheBound = this.bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.cacheConnection, 1);
        }

        if(this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }

        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops the cached title and
     * seek bar views so they are looked up again later.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio622033_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinds a connection that was made or is still pending.
        if (this.serviceBound || this.serviceBinding) {
            // Unbinding while a bind is still pending drops that connection too.
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefresh();
    }

    /**
     * A background of -1 leaves the controls bar alone; the text color becomes the accent, where
     * -1 means the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarBackgroundColor);
            }
        }
        this.applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * Handles the manager's broadcasts. PLAYLIST_LOADED and PLAYLIST_EXPANDED install the
     * delivered playlist with the stored modes, settle it with the service and redraw;
     * PLAYLIST_NOT_LOADED starts an expansion; ERROR carrying ERROR_EXPANDING stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            if("com.mivorio.dev731714.app796868.Audio622033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous activity list: true when the service has none or one with
                // the same id.
                updateService = Audio622033.this.audioService != null
                        && (Audio622033.this.audioService.getPlaylist() == null || Audio622033.this.audioService.getPlaylist().hasSameId(Audio622033.this.playlist));
                repeatMode = Audio622033.this.getRepeatMode();
                shuffleMode = Audio622033.this.getShuffleMode();
                loadedPlaylist = Audio622033_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    Audio622033.this.playlist = loadedPlaylist;
                    // Stored modes override whatever the loaded playlist held.
                    Audio622033.this.playlist.repeatMode = repeatMode;
                    Audio622033.this.playlist.shuffleMode = shuffleMode;
                    Audio622033.this.syncServicePlaylist(Audio622033.this.playlist);
                    Audio622033.this.refreshList();
                    Audio622033.this.updateModeIcons();
                    // The loaded list is written back to the playlist file right away.
                    Audio622033.this.savePlaylist();
                    if(updateService) {
                        Audio622033.this.audioService.setPlaylist(Audio622033.this.playlist);
                        Audio622033.this.audioService.playerType = 0;
                    }

                    Audio622033.this.refreshPlaybackUi();
                    if(Audio622033.this.audioService != null && Audio622033.this.isPlayingCurrent()
                            && Audio622033.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio622033.this.startBlink();
                    }
                }
                // Nothing changes when the manager handed over no playlist.
                return;
            }

            if("com.mivorio.dev731714.app796868.Audio622033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio622033.this.expandPlaylist();
                return;
            }

            if("com.mivorio.dev731714.app796868.Audio622033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                updateService = Audio622033.this.audioService != null
                        && (Audio622033.this.audioService.getPlaylist() == null || Audio622033.this.audioService.getPlaylist().hasSameId(Audio622033.this.playlist));
                repeatMode = Audio622033.this.getRepeatMode();
                shuffleMode = Audio622033.this.getShuffleMode();
                loadedPlaylist = Audio622033_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    Audio622033.this.playlist = loadedPlaylist;
                    Audio622033.this.playlist.repeatMode = repeatMode;
                    Audio622033.this.playlist.shuffleMode = shuffleMode;
                    Audio622033.this.syncServicePlaylist(Audio622033.this.playlist);
                    Audio622033.this.refreshList();
                    Audio622033.this.updateModeIcons();
                    if(updateService) {
                        Audio622033.this.audioService.setPlaylist(Audio622033.this.playlist);
                        Audio622033.this.audioService.playerType = 0;
                    }
                }

                // Progress stops even when no playlist was delivered.
                Audio622033.this.hideRefresh();
                return;
            }

            // Only ERROR reaches the status check; PLAYLIST_SAVED and any other action do nothing.
            if(!"com.mivorio.dev731714.app796868.Audio622033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev731714.app796868.Audio622033.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio622033.this.hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Receives cache status, download, delete and load broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file's records are checked against the files on disk; any other
            // change redraws the rows' cache state.
            if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                Audio622033.this.startCacheSync();
            } else if (Audio622033.this.recyclerView != null && Audio622033.this.recyclerView.getAdapter() != null) {
                Audio622033.this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheSyncTask();
        // The task reads the activity through this field, so it is set before execute.
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    /**
     * Mirrors service broadcasts into the controls: state changes, position, now-playing text and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service holds a playlist without the same id as
            // the activity's.
            if(!Audio622033.this.isPlayingCurrent()) {
                return;
            }

            String state;
            String message;
            // Per state: Preparing shows the title and the pause button at 0:00; Stopped resets
            // progress and blanks a real title; Playing redraws everything, which starts the
            // progress loop; Paused shows play and blinks the time. The rows redraw after any
            // state.
            if("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is not a PlaybackState name.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if(Audio622033.this.audioService != null) {
                            Audio622033.this.setTrackTitle(Audio622033.this.audioService.getNowPlayingText());
                        }

                        Audio622033.this.updatePlayPauseButtons(true);
                        Audio622033.this.stopBlink();
                        if(Audio622033.this.seekBar != null) {
                            Audio622033.this.seekBar.setProgress(0);
                        }

                        Audio622033.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio622033.this.resetProgress();
                        Audio622033.this.updatePlayPauseButtons(false);
                        Audio622033.this.stopBlink();
                        // A stop blanks the title unless it already reads no_track.
                        if(Audio622033.this.statusText != null && !Audio622033.this.statusText.equals(Audio622033.this.getString(R.string.no_track))) {
                            Audio622033.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio622033.this.refreshPlaybackUi();
                        Audio622033.this.updatePlayPauseButtons(true);
                        Audio622033.this.stopBlink();
                        break;
                    case Paused:
                        Audio622033.this.updatePlayPauseButtons(false);
                        Audio622033.this.startBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio622033.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and label; the bar must already have been
                // looked up.
                if(Audio622033.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    Audio622033.this.seekBar.setProgress(seekPosition);
                    message = TimeFormatter.format(seekPosition);
                    Audio622033.this.setCurrentTime(message);
                }

            } else if("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text means no_track; a non-empty text that arrives while the service is
                // stopped and a real title shows becomes an empty title.
                state = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                if(state != null && state.length() != 0) {
                    if(Audio622033.this.audioService != null && Audio622033.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio622033.this.statusText != null && !Audio622033.this.statusText.equals(Audio622033.this.getString(R.string.no_track))) {
                        state = "";
                    }
                } else {
                    state = Audio622033.this.getString(R.string.no_track);
                }

                Audio622033.this.setTrackTitle(state);
            } else if(!"com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                message = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if(message != null) {
                    Audio622033.this.setTrackTitle(message);
                }
            }

        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player's state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity, set by startCacheSync; the task reads its playlist and services from a
         * background thread.
         */
        Audio622033 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Playlist and service are read once; the loop works on these local copies.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without both a playlist and a cache service nothing is synced and the result is
            // false.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isDownloaderEnabled();
                AudioService service = activity.audioService;
                if (service != null) {
                    // With a service, the current row's state is synced too; only rows of the
                    // service's own playlist can count as current, since the checks below also
                    // require isCurrentPlaylist.
                    boolean isCurrentPlaylist = currentPlaylist.hasSameId(service.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A completed entry is marked not completed when isCacheEnabled is
                                // false or its file is gone.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are queued with the service again when
                                // downloading is allowed, except live streams and rows that are
                                // not cacheable.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark left on a row that is not the
                                    // service's current track becomes STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; a stopped service leaves its mark
                            // untouched.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newStatus;
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!service.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. Example: a completed entry whose
                    // file exists is skipped; with the file gone it is marked not completed and
                    // changed becomes true.
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCompleted(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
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
            }
            // true when any entry changed; onPostExecute redraws only then.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task never redraws, since a newer sync replaced it or the screen
            // stopped.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
