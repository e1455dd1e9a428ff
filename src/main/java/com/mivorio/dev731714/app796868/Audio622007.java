/*
 * Runs a music player screen. It gets a playlist of tracks, shows it in a RecyclerView, and
 * controls playback by sending intents to a bound AudioService, while a bound AudioCacheService
 * keeps track of downloaded copies. onStart binds both services and registers local receivers for
 * player, cache, playlist-manager and ringtone broadcasts. onStop undoes all of that and, for an
 * expandable playlist, saves it. The playlist is either built right away from resource arrays in
 * onCreate, or it arrives later through Audio622007_PlaylistManager broadcasts. Whichever comes
 * last, the playlist or the service connection, triggers the one-time auto-play. The playlist,
 * audioService and cacheService fields are shared by the click handlers, the receivers and a
 * background CacheSyncTask that checks cache records against files on disk.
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
 * One activity instance is the click listener for every player button and also the item-click and
 * context-menu listener for the PlaylistAdapter rows. Every row tap and control therefore ends up
 * in onClick, onItemClick, onCreateContextMenu or onContextItemSelected. No separate listener
 * objects exist for them.
 */
public class Audio622007 extends MivorioActivity implements android.view.View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Codes 1 to 3 do two jobs. They are the runtime-permission request codes and the values held
     * in pendingRequestCode. setSoundWithPermission and onRequestPermissionsResult map each one
     * back to a RingtoneManager type. WRITE_SETTINGS_REQUEST is used only with
     * startActivityForResult for the system write-settings screen, and onActivityResult checks for
     * it.
     */
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int SET_ALARM_REQUEST = 3;
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * PREF_PLAYLIST_MODE and PREF_REPEAT_MODE go in the PREFS_NAME preferences file and store enum
     * constant names. The three keys after them go in the activity's own getPreferences file,
     * which saveListPosition writes and restoreListPosition reads.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_LIST_INDEX = "listIndex";

    /**
     * The same file name is passed for load, save and expand, and to createLoadIntent. As a result
     * every playlist-manager request from this screen uses one saved playlist file. PLAYLIST_NAME
     * is used as the expander's templateName in onCreate and expandPlaylist.
     */
    private static final String PLAYLIST_FILENAME = "Audio622007_playlist.json";
    private static final String PLAYLIST_NAME = "Audio622007/playlist_46";
    /**
     * Passed to loadAndMerge when the cache service connects, right after the service is pointed
     * at audio_cache.dat.
     */
    private static final String AUDIO_CACHE_FILENAME = "Audio622007_cache.dat";
    /**
     * onCreate reads EXTRA_AUTO_PLAY_TRACK into autoPlayTrack. A true EXTRA_FROM_NOTIFICATION
     * turns off initialAutoPlay, so opening the screen from a notification does not start track 0.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Group ids choose the action in onContextItemSelected, and the item id carries the track
     * index. onCreateContextMenu adds only groups 6, 1, 2, 3 and 4. onContextItemSelected also
     * dispatches on the play, queue, pause, stop and play-from-start values.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_QUEUE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_PLAY_FROM_START = 18;

    /**
     * For the cache groups, onContextItemSelected calls the bound AudioCacheService directly when
     * cacheService is set. When it is not set, it starts the service with an action intent, except
     * for cancel, which needs the bound service.
     */
    private static final int MENU_GROUP_ADD_TO_CACHE = 11;
    private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * onCreate and onDelayedAdLoad both give this layout to AdManager.setupAds.
     */
    private static final int CONTENT_AD_LAYOUT_ID = R.id.contentAdLayout;
    /**
     * Used only as the StationNames.getName argument when a share action produces no text of its
     * own.
     */
    int selectedIndex = -1;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState saves it from the live
     * view, onCreate restores it, and populateTrackInfo re-applies it. It is reset to 0 each time
     * a new info dialog is filled.
     */
    int infoScrollY;
    /**
     * The track-info dialog shows these values. fillTrackInfo or the metadata listener in
     * onPrepareDialog fills them before showDialog, and populateTrackInfo reads them. They are
     * saved and restored across recreation. A null or empty value hides the matching section of
     * the dialog.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The track whose info is being fetched. It is set before showDialog(DIALOG_TRACK_INFO_TITLE)
     * so that onPrepareDialog knows what to load. When a result arrives it is cleared. It is also
     * saved as a Parcelable, and in onCreate a restored value counts as having track info.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it. Each
     * result path sets it back to null before posting its dialog work.
     */
    TrackInfoTask infoLoadTask;
    private View infoView;
    /**
     * Uri of the last live stream whose metadata came back null or empty. When onPrepareDialog
     * sees the same uri again, it skips ShoutcastInfoTask and shows the empty info dialog right
     * away.
     */
    volatile String lastFailedUrl;
    /**
     * The sound request and track index carried through the permission and settings flows. -1
     * means nothing is pending. The refusal, cancel and completion paths reset both. Only the OK
     * path of the settings dialog and a runtime permission request keep them for the callback.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set to true by onRetainCustomNonConfigurationInstance and back to false by onPause.
     */
    private boolean retainingInstance;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem exists only while the refresh item is kept in the menu. progressWhenReady
     * remembers a refresh animation asked for before that item existed. refreshNeeded decides
     * whether onCreateOptionsMenu keeps the item. playlistExpandable marks a playlist handled by
     * the manager service instead of being built from resources in onCreate.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady, refreshNeeded, playlistExpandable;

    /**
     * True while the info dialog is showing. Its OK button and its cancel listener clear it. In
     * onCreate, a restored true value makes the expandable playlist reload with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * True only for a fresh launch that did not come from a notification. Whichever runs first
     * with both playlist and service present, refreshTrackList or onServiceConnected, uses it up
     * once and sets it to false.
     */
    private boolean initialAutoPlay;

    /**
     * The screen's playlist. onServiceConnected may replace it with the service's own instance
     * when the ids match, and PlaylistManagerReceiver may replace it with the manager's loaded
     * playlist. Code that asks whether the service plays this list therefore compares with
     * hasSameId, not by reference.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlaylistLoadTask cacheHelper;
    /**
     * One Toast reused by showToast. A new announcement replaces the text of the same toast
     * instead of creating another one.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The last text passed to setTrackTitle. It is saved and restored with the instance state, and
     * compared with the no_track string to tell a placeholder from a real title.
     */
    private String statusText;
    /**
     * toolbarColor is the swatch background given to the controls bar. toolbarTint colours the
     * controls, the time labels, and the shuffle and repeat indicators when they are active.
     * indicatorTint colours inactive indicators. Both tints keep these starting values until
     * applyToolbarTheme runs.
     */
    private int toolbarColor;
    private int toolbarTint = 0xDFFFFFFF, indicatorTint = 0xDFFFFFFF;

    /**
     * serviceBinding is set when bindService is called, and serviceBound when onServiceConnected
     * arrives. onStart binds only when both are false. onStop unbinds when either is true, so a
     * bind still in progress is undone too. cacheBound holds the boolean that bindService
     * returned, so a failed bind is tried again on the next onStart.
     */
    private boolean serviceBinding = false, serviceBound = false, cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Switches for the context-menu actions. onCreateContextMenu checks them before adding an
     * item, and onContextItemSelected checks them again before acting. shareMenuVisible decides
     * whether the options menu keeps its share item.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true,
            alarmEnabled = true, shareEnabled = true, shareMenuVisible = true;
    /**
     * Each tick of the blinker shows currentTimeView when this flag is true, hides it otherwise,
     * and then flips the flag. The result is a flashing elapsed time. The timer is started for the
     * Paused state. stopBlinking stops it and leaves the view visible.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The cache reconciliation currently running. startCacheSync cancels it before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created with the activity. The info-dialog updates are posted to it, so removing the
     * progress dialog, filling the fields and showing the info dialog happen together in one later
     * message.
     */
    private final Handler handler = new Handler();
    private static ParentChecker sParentChecker = new ParentChecker();
    private static boolean sEnabled = true;
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    // Track requested through the starting intent, played once service and playlist are ready
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622007_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Tints the player controls. With a swatch colour such as 0xFF202020, toolbarTint becomes that
     * colour. indicatorTint becomes the theme's inactive variant of it when toolbar_theme is
     * defined, and otherwise the same colour. With -1 and no theme, both tints keep their earlier
     * values. -1 is also the int value of opaque white, so a white swatch goes through the theme
     * branch.
     */
    private void applyToolbarTheme(int swatchColor) {
        // Without a swatch color, take the text color from R.attr.toolbar_theme
        // when it is defined; the indicators then get a color derived from that
        // theme.
        if (swatchColor == -1) {
            // No color specified, use the toolbar theme
            int themeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            // When themeId is 0, toolbarTint stays as it was, and so does the swatch colour.
            if (themeId != 0) {
                swatchColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, themeId));
                toolbarTint = swatchColor;
            }
        } else {
            toolbarTint = swatchColor;
        }
        // indicatorTint starts equal to toolbarTint. It changes only when the theme lookup below
        // finds a theme.
        indicatorTint = toolbarTint;

        // Derive the indicator color from the toolbar theme when one is defined
        int themeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorTint = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, themeId), toolbarTint);
        }

        // SRC_IN keeps each icon's shape and alpha and fills it with the tint. The transport
        // buttons get toolbarTint here and the indicators get indicatorTint.
        // updateShuffleIndicator and updateRepeatIndicator later switch active modes to
        // toolbarTint.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarTint);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarTint);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(toolbarTint);
        }
    }

    /**
     * Always gives "audio_event", because the literal is lowercased before the suffix is added.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text. A missing or empty title falls back to the uri alone, with no details.
     * Otherwise the artist, album and year that are present follow in parentheses, and shareable
     * items get a space and their uri appended. Title "Intro" with artist "Band" and album "Live"
     * gives "Intro (Band, Live)". A null item, or one with neither title nor uri, gives "".
     */
    private String formatNowPlaying(AudioItem item) {
        // The result always goes through the listening_to format string, unless no text is found
        // at all. In that case "" is returned so that callers can fall back to the station name.
        String title = "";

        if (item != null) {
            title = item.title;
            if (title == null) {
                title = "";
            }
            // With no title, the uri alone becomes the text. Artist, album and year are ignored
            // here even when they are present, and the remote-uri suffix below is not added.
            if (title.length() == 0) {
                title = item.uri;
                if (title == null) {
                    title = "";
                }
                if (title.length() > 0) {
                    title = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Empty strings count as missing, the same as null. With title "Song", artist ""
                // and year "1999", the details part is just " (1999)".
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Present details are joined in the fixed order artist, album, year, separated by
                // ", ". With artist missing, album "Live" and year "2001", the text is "Song
                // (Live, 2001)". With none present, no parentheses are added.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Only remote items get the uri. A remote item titled "Song" with uri u becomes
                // "Song u" before being wrapped by listening_to. Local and asset items give no
                // uri.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index, not a
     * live stream, telephony for ringtones. Each failure shows its own toast and stops there. type
     * is a RingtoneManager type. TYPE_RINGTONE equals 1, the same value as SET_RINGTONE_REQUEST,
     * so the telephony test matches ringtone requests.
     */
    private void startSetRingtone(int trackIndex, int type) {
        Playlist playlist = this.playlist;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(Audio622007.this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == SET_RINGTONE_REQUEST) {
                        Toast.makeText(Audio622007.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist's folder and the sound
                        // type. Its outcome comes back as a local broadcast to
                        // SetRingtoneReceiver.
                        final Intent intent = new Intent(Audio622007.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio622007.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio622007.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types, and any other value throws
     * IllegalArgumentException. SET_ALARM_REQUEST is 3 while TYPE_ALARM is 4, so callers must pass
     * the RingtoneManager type, not the request code.
     */
    private String getSoundTypeName(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * The first step when the app may not write system settings. It stores the request, shows a
     * confirm dialog, and on OK opens the system write-settings screen for this package.
     * onActivityResult then continues with setSoundWithPermission if canWriteSettings has become
     * true.
     */
    private void setSoundWithSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // showConfirmDialog attaches this listener to both buttons. Cancel therefore
                // arrives as BUTTON_NEGATIVE, falls into default, and clears the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * The second step, which needs WRITE_EXTERNAL_STORAGE. If it is granted, the sound is set
     * right away. If Android wants a rationale, a confirm dialog asks first. Otherwise the
     * permission is requested directly. In both of the last two cases the answer reaches
     * onRequestPermissionsResult under requestCode.
     */
    private void setSoundWithPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field instead of the parameter because the click comes
                                // later. Both hold the same value unless another request has
                                // replaced it in the meantime.
                                ActivityCompat.requestPermissions(Audio622007.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio622007.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps request codes to RingtoneManager types. An unknown code does nothing, but the
            // pending state is still cleared below.
            switch (requestCode) {
                case SET_NOTIFICATION_SOUND_REQUEST:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_REQUEST:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case SET_RINGTONE_REQUEST:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the manager's LOAD action for PLAYLIST_FILENAME with maxAge as the MAX_AGE_MILLISECS
     * extra. onCreate passes 0 while track info is being restored, and otherwise 86400000, which
     * is 24 × 60 × 60 × 1000. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, and the second leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent data = new Intent("com.mivorio.dev731714.app796868.Audio622007.PlaylistManager.action.LOAD", null,
                Audio622007.this, Audio622007_PlaylistManager.class);
        data.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        data.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(data);
    }

    /**
     * removeDialog also discards the managed progress dialog. The next
     * showDialog(DIALOG_TRACK_INFO_TITLE) therefore builds a new one through onCreateDialog.
     */
    private void trackInfoTitleDone() {
        removeDialog(DIALOG_TRACK_INFO_TITLE);
    }

    /**
     * Fills the info fields for a live stream. StreamMetadata.empty() is compared by identity and is
     * treated like null, so only the title and description are shown. Otherwise the stream
     * description follows the title after a blank line, and the status block lists online state,
     * listener counts and bitrate. Artist, album and year are always cleared, because stream
     * status carries none of them.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata trackInfo) {
        String shoutcast;
        if (trackInfo != null && trackInfo != StreamMetadata.empty()) {
            final String eol = System.getProperty("line.separator");

            String s = trackInfo.getSongTitle();
            // Item title "Radio One" with song title "Song" gives "Radio One", two line
            // separators, then "Song". An empty song title leaves just "Radio One".
            if (s.length() > 0) {
                s = item.title + eol + eol + trackInfo.getSongTitle();
            } else {
                s = item.title;
            }
            infoTitle = s;

            // A status of 0 shows offline and any other value shows online. The listener and
            // bitrate lines follow, each on its own line.
            s = getString(trackInfo.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            s += eol + getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                    trackInfo.uniqueListeners);
            s += eol + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            s += eol + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            s += eol + getString(R.string.metadata_bitrate, trackInfo.bitrate);
            shoutcast = s;
        } else {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * The result path for live streams. The load state is cleared at once, and the dialog work is
     * posted to handler. There the progress dialog is removed, the fields are filled, scrolling
     * starts at the top, and the info dialog opens. A null or empty result remembers the uri in
     * lastFailedUrl, so the next request for that stream skips the fetch.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo) {
        infoLoadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    trackInfoTitleDone();
                    fillTrackInfo(item, trackInfo);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    if ((trackInfo == null || trackInfo == StreamMetadata.empty())
                            && isNewFailedUrl(item.uri)) {
                        lastFailedUrl = item.uri;
                    }
                }
            });
        }
    }

    /**
     * A null url never counts as new, so a live stream with no uri gets the empty dialog without a
     * fetch. With lastFailedUrl "a", "a" gives false and "b" gives true.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise it checks
     * for a file at the path the service builds for that name. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Only MEDIA_MOUNTED passes. Read-only or removed storage counts as not mounted, and setting a
     * sound is then refused.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Copies the info fields into the dialog view. It runs from onPrepareDialog every time the
     * dialog is shown, so a reused dialog always shows the latest fields. Artist, album, year,
     * status and description each have a heading, a line and a text view. All three are hidden
     * when the value is null or empty, and views missing from the layout are skipped.
     */
    private void populateTrackInfo() {
        if (showingTrackInfo && infoView != null) {
            final TextView titleText =
                    (TextView) infoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A null or empty title shows the track_has_no_title text instead of an empty
                // line.
                if (infoTitle == null || infoTitle.length() <= 0) {
                    titleText.setText(R.string.track_has_no_title);
                } else {
                    titleText.setText(infoTitle);
                }
            }

            final View artistHeading = infoView.findViewById(R.id.artist_heading);
            final View artistLine = infoView.findViewById(R.id.artist_line);
            final TextView artistText =
                    (TextView) infoView.findViewById(R.id.artist_text);
            if (infoArtist == null || infoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(infoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }

            final View albumHeading = infoView.findViewById(R.id.album_heading);
            final View albumLine = infoView.findViewById(R.id.album_line);
            final TextView albumText =
                    (TextView) infoView.findViewById(R.id.album_text);
            if (infoAlbum == null || infoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(infoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }

            final View yearHeading = infoView.findViewById(R.id.year_heading);
            final View yearLine = infoView.findViewById(R.id.year_line);
            final TextView yearText =
                    (TextView) infoView.findViewById(R.id.year_text);
            if (infoYear == null || infoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(infoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }

            final View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText =
                    (TextView) infoView.findViewById(R.id.shoutcast_text);
            if (infoShoutcast == null || infoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(infoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }

            final View descriptionHeading = infoView.findViewById(R.id.description_heading);
            final View descriptionLine = infoView.findViewById(R.id.description_line);
            final TextView descriptionText =
                    (TextView) infoView.findViewById(R.id.description_text);
            if (infoDescription == null || infoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(infoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied only when a description is shown. It is
                    // posted rather than applied directly, so it runs after the new text has been
                    // laid out.
                    final ScrollView scrollView =
                            (ScrollView) infoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, infoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Only the write-settings screen is handled. resultCode is not checked and canWriteSettings
     * decides. A granted permission resumes the stored request, which may still ask for storage
     * permission. Any other outcome drops the request. Every request code is also passed to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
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
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play gives the screen's playlist to the service and asks it to play the
                // playlist's current index, or 0 when there is no playlist. Nothing happens while
                // the service is not bound.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;

                        final Intent intent =
                                new Intent(audioService.getPlayAction(), null, Audio622007.this,
                                        audioService.getClass());
                        // Supply the index of the track to play
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        final Intent intent =
                                new Intent(audioService.getPauseAction(), null, Audio622007.this,
                                        audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        final Intent intent =
                                new Intent(audioService.getStopAction(), null, Audio622007.this,
                                        audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Previous and next go through the service only when it holds this playlist.
                // Otherwise they just move the playlist's current index and redraw the rows, and
                // nothing starts playing.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        final Intent intent =
                                new Intent(audioService.getPreviousAction(), null, Audio622007.this,
                                        audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
                                trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio622007.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        final Intent intent =
                                new Intent(audioService.getNextAction(), null, Audio622007.this,
                                        audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceTrigger.MANUAL);
                        final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
                                trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio622007.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL switches
                // to SEQUENTIAL. setShuffleMode stores the choice and toasts the announcement.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Each step stores
                // the new mode and toasts what it means.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Item ids carry the track index (see onCreateContextMenu) and group ids carry the action. An
     * item id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateContextMenu. Group ids not listed below
        // are passed to the superclass, and so is an item id of -1.
        int index = item.getItemId();
        boolean handled = true;

        if (index != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    // Each sound action goes through the settings step only when canWriteSettings
                    // is false. Both paths end in startSetRingtone with the RingtoneManager type
                    // that matches the request code.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(SET_RINGTONE_REQUEST, index);
                        } else {
                            setSoundWithSettingsPermission(SET_RINGTONE_REQUEST, index);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(SET_NOTIFICATION_SOUND_REQUEST, index);
                        } else {
                            setSoundWithSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST, index);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(SET_ALARM_REQUEST, index);
                        } else {
                            setSoundWithSettingsPermission(SET_ALARM_REQUEST, index);
                        }
                    }
                    break;
                // Play and queue behave the same: the track is made current and played at once.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_QUEUE:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause, stop and play-from-start act on the service only when it plays this
                    // playlist and the index is its current track.
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentPlaylist = false;
                        if (playlist.hasSameId(audioService.getPlaylist())) {
                            if (playlist.isCurrent(index)) {
                                playingCurrentPlaylist = true;
                            }
                        }
                        if (playingCurrentPlaylist) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);

                            Intent intent =
                                    new Intent(audioService.getPauseAction(), null, Audio622007.this,
                                            audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentPlaylist = false;
                        if (playlist.hasSameId(audioService.getPlaylist())) {
                            if (playlist.isCurrent(index)) {
                                playingCurrentPlaylist = true;
                            }
                        }
                        if (playingCurrentPlaylist) {

                            audioService.playerType = 0;
                            audioService.setAutoResume(false);

                            Intent intent =
                                    new Intent(audioService.getStopAction(), null, Audio622007.this,
                                            audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // When the index is the service's current track, the service seeks to 0. In both
                // branches the cache's stored playback position for the track's uri is set to 0
                // when the cache service is bound, and the rows are redrawn so they show it.
                case MENU_GROUP_PLAY_FROM_START:
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentPlaylist = false;
                        if (playlist.hasSameId(audioService.getPlaylist())) {
                            if (playlist.isCurrent(index)) {
                                playingCurrentPlaylist = true;
                            }
                        }
                        if (playingCurrentPlaylist) {
                            boolean changed = true;

                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(index), 0);
                                changed = true;
                            }
                            if (changed) {
                                final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
                                        trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            boolean changed = false;
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(index), 0);
                                changed = true;
                            }
                            if (changed) {
                                final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
                                        trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Deletes the cached copy of the track's uri. When the cache service is bound it
                // is called directly. Otherwise an explicit DELETE intent starts the service with
                // the uri.
                case MENU_GROUP_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem streamItem = playlist.getItem(index);
                        if (streamItem != null) {
                            if (cacheService == null) {
                                Intent intent =
                                        new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI",
                                        streamItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(streamItem.uri);
                            }
                        }
                    }
                    break;
                // Downloads a cacheable, non-live track and plays it afterwards. A PendingIntent
                // for AudioService's PLAY action carries the index, playlist id and manager
                // prefix, plus a PendingIntent that reloads the playlist file. The cache service
                // gets it as the autoplay intent. Two separate RequestCodes.next() values matter:
                // PendingIntent.getService with the same request code and an equal intent returns
                // the existing PendingIntent.
                case MENU_GROUP_ADD_TO_CACHE:
                    if (playlist != null) {
                        AudioItem streamItem = playlist.getItem(index);
                        if (streamItem != null && streamItem.isCacheable()) {
                            if (!streamItem.trackType.isLiveStream()) {
                                int requestCode = RequestCodes.next();

                                Playlist playlist = this.playlist;
                                String title = streamItem.title;

                                Intent playIntent =
                                        new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null,
                                                Audio622007.this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio622007_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent
                                            .putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio622007_PlaylistManager
                                        .createLoadIntent(
                                                Audio622007.this, PLAYLIST_FILENAME);

                                PendingIntent loadPendingIntent = PendingIntent.getService(
                                        Audio622007.this, RequestCodes.next(), loadIntent, 0);
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                        loadPendingIntent);

                                PendingIntent pendingIntent =
                                        PendingIntent
                                                .getService(Audio622007.this,
                                                        requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(streamItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent intent =
                                                new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(),
                                                        AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI",
                                                streamItem.uri);
                                        intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY",
                                                true);

                                        intent.putExtra(
                                                "com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(Audio622007.this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Downloads without autoplay. The bound service queues the uri, and an unbound one
                // is started with AUTOPLAY false. Live streams and non-cacheable items are
                // ignored.
                case MENU_GROUP_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem streamItem = playlist.getItem(index);
                        if (streamItem != null && streamItem.isCacheable()) {
                            if (!streamItem.trackType.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent intent =
                                            new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI",
                                            streamItem.uri);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.queueDownload(streamItem.uri);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound service, because no intent form of the action is sent
                // from here.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem streamItem = playlist.getItem(index);
                        if (streamItem != null) {
                            cacheService.cancelDownload(streamItem.uri);
                        }
                    }
                    break;
                // The share text is built from the chosen track, not from what is playing. When
                // formatNowPlaying gives "", the station name for selectedIndex is used.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String nowPlaying = formatNowPlaying(track);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            StationNames.getName(Audio622007.this, selectedIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(Audio622007.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio622007.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only stores the track and opens the progress dialog. onPrepareDialog picks the
                // fetcher and starts it.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            pendingItem = track;
                            showDialog(DIALOG_TRACK_INFO_TITLE);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(Audio622007.this);

        setToolbarTitle(R.string.Audio622007_activity_title);

        // The player controls are inflated into the stub. With NO_ID, the inflated root keeps the
        // id from its own layout instead of taking the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up once and wired to this activity. The play and pause buttons
        // are kept in fields for updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio622007.this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio622007.this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(Audio622007.this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(Audio622007.this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(Audio622007.this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(Audio622007.this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it skips re-measuring itself on data updates.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        boolean haveTrackInfo = false;
        // Restores the dialog fields, the status text and the menu flags. A saved pending fetch
        // also counts as track info, which makes the playlist load below use a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = haveTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            lastFailedUrl = savedInstanceState.getString(SAVED_LAST_BAD_HTML);

            pendingItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            haveTrackInfo = (pendingItem != null) || haveTrackInfo;
            infoTitle = savedInstanceState.getString(SAVED_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(SAVED_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(SAVED_INFO_ARTIST);
            infoYear = savedInstanceState.getString(SAVED_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(SAVED_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(SAVED_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(SAVED_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(PROGRESS_WHEN_READY);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Auto-play is allowed only on a fresh launch. Recreation and notification launches leave
        // whatever is playing alone.
        initialAutoPlay = savedInstanceState == null && !fromNotification;

        // When the manager is not busy loading, the resource arrays decide. An expandable playlist
        // is loaded through the manager service. Any other playlist is built right away here from
        // the title, description and type arrays and shown at once.
        if (!Audio622007_PlaylistManager.isLoading(Audio622007.this)) {
            playlistExpandable = Playlist.isExpandable(Audio622007.this,
                    R.array.Audio622007_track_types, R.array.Audio622007_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Reload at once when track info is being restored, otherwise
                // only when the saved playlist is older than a day
                long maxAgeMillis = (showingTrackInfo || haveTrackInfo) ? 0 : 86400000;
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(Audio622007.this);
                expander.templateName = PLAYLIST_NAME;
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(Audio622007.this,
                        R.array.Audio622007_track_files, R.array.Audio622007_track_titles,
                        R.array.Audio622007_track_descriptions, R.array.Audio622007_track_types);
                tracksExpander.source = Playlist.Source.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.activityClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshTrackList();
            }
        } else {
            // While the manager is still loading, a fresh start works out the flags again. A
            // recreated activity keeps its restored flags. The receiver will deliver the playlist
            // later.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio622007.this,
                        R.array.Audio622007_track_types, R.array.Audio622007_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio622007_PlaylistManager.isExpanding(Audio622007.this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen control the music stream, even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(Audio622007.this,
                (LinearLayout) findViewById(CONTENT_AD_LAYOUT_ID));
        // Remember the current display rotation
        final WindowManager windowManager = (WindowManager)
                getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies the theme-based tints before any swatch colour arrives. onToolbarSwatchReady
        // applies them again with the real colour.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog ids for showDialog, and the keys of the instance-state bundle. onSaveInstanceState
     * writes these keys and onCreate reads them back.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_TITLE = 3;
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String REFRESH_NEEDED = "NeedRefreshAction";
    private static final String PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.setupAds(this,
                (LinearLayout) findViewById(CONTENT_AD_LAYOUT_ID));
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // infoView is kept in a field so that populateTrackInfo and onSaveInstanceState
                // can reach the dialog's views after creation.
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(
                                this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case DIALOG_TRACK_INFO_TITLE: {
                // The indeterminate wait dialog shown while a fetch runs. Cancelling it cancels
                // the task and drops the pending item. Without a task, cancelling just closes the
                // dialog.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingItem = null;
                            trackInfoTitleDone();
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;
        MenuInflater inflater = getMenuInflater();

        // The share item is pinned as an action when shareMenuVisible is set, and removed
        // otherwise.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        // The refresh item stays only for a playlist that can be refreshed. A refresh requested
        // before the menu existed is started now through progressWhenReady.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        handled = true;

        return super.onCreateOptionsMenu(inflater, menu, handled);
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch so its listener does not post dialog work for a destroyed
        // activity. The blinker is stopped for the same reason.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // The repeat items need a playlist. Without one they fall through to the superclass as
            // not handled. Menu choices pass a null announcement, so no toast is shown.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // The shuffle items change the mode but still report not handled, so the superclass
            // also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // The list position is saved first, because expanding replaces the adapter's playlist
            // and refreshTrackList restores the saved position.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Prefers the prepared service's now-playing text, ignoring the no_track placeholder,
            // and adds the current item's uri for remote items. This holds even when the service
            // is on another playlist. Without a prepared service, the playlist's current item is
            // formatted. An empty result falls back to the station name.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, status);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            StationNames.getName(Audio622007.this, selectedIndex));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }
            // Always shows the no_current_track toast and does not scroll.
            case R.id.goto_current_track:
                Toast.makeText(Audio622007.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent =
                            new Intent(audioService.getStopAction(), null, Audio622007.this,
                                    audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the screen loses focus, so that
        // restoreListPosition can scroll back later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                populateTrackInfo();
                break;
            // Picks the fetcher by kind of track. Live streams use ShoutcastInfoTask unless their
            // uri already failed. Assets read tags through an asset file descriptor. Everything
            // else uses StreamInfoTask on the uri. Every path ends by removing the progress
            // dialog, and every path with an item then shows the info dialog.
            case DIALOG_TRACK_INFO_TITLE: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (isNewFailedUrl(item.uri)) {
                            pendingItem = item;
                            TrackInfoListener infoListener = new TrackInfoListener() {
                                @Override
                                public void onTrackInfoUpdated(StreamMetadata trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }
                            };
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(infoListener);
                            infoLoadTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                        break;
                    }
                    pendingItem = item;
                    // Shared by the asset and remote fetchers. An empty metadata title falls back
                    // to the item's title. Artist, album and year are used as given, so a null
                    // among them hides that section. The status section is always empty for these
                    // tracks.
                    TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfoUpdated(StreamMetadata metadata) {
                            final String title = metadata.title;
                            final String artist = metadata.artist;
                            final String album = metadata.album;
                            final String year = metadata.year;
                            infoLoadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        trackInfoTitleDone();
                                        infoTitle = title != null && title.length() > 0 ? title : item.title;
                                        infoArtist = artist;
                                        infoAlbum = album;
                                        infoYear = year;
                                        infoShoutcast = "";
                                        infoDescription = item.description;
                                        infoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        infoLoadTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // With folder "music" and uri "a.mp3" the asset path is "music/a.mp3".
                            // A null or empty folder leaves just "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoLoadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        trackInfoTitleDone();
                                        fillTrackInfo(item, null);
                                        infoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    StreamInfoTask remoteTask = new StreamInfoTask(metadataListener);
                    infoLoadTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            trackInfoTitleDone();
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item that matches the current mode each time the menu opens. The mode
        // comes from the preferences first, so it matches what setShuffleMode and setRepeatMode
        // stored.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                item = submenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The callback carries only the code, so the stored pendingTrackIndex names the track. An
     * empty grantResults array, which is what an interrupted request gives, counts as refused. The
     * pending state is cleared afterwards for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // An expandable playlist is refreshed on return. EXPANDED status runs the expansion again,
        // SAVED reloads the file if it is older than a day, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.reset();

            // Expand again or reload, depending on the saved playlist status
            PlaylistStatus status = Audio622007_PlaylistManager.readStatus(Audio622007.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000);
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

    /**
     * The pending item is written only when set, so a missing key restores as null. The other
     * fields are always written, null values included.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(SAVED_LAST_BAD_HTML, lastFailedUrl);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the key is left out, and onCreate's default of 0 applies.
        if (showingTrackInfo && infoView != null) {
            final View view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt(SAVED_INFO_SCROLLY, infoScrollY);
            }
        }
        outState.putString(SAVED_INFO_TITLE, infoTitle);
        outState.putString(SAVED_INFO_ALBUM, infoAlbum);
        outState.putString(SAVED_INFO_ARTIST, infoArtist);
        outState.putString(SAVED_INFO_YEAR, infoYear);
        outState.putString(SAVED_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(SAVED_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Below API 23 (M) there is no runtime write-settings grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having telephony. A phone type of PHONE_TYPE_NONE, as
     * on devices without a phone radio, hides the ringtone menu item and makes startSetRingtone
     * refuse ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager != null ?
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
    }

    private static final String PREFS_NAME =
            "com.mivorio.dev731714.app796868.AudioActivity";

    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored preference comes first. The playlist, then the service, then OFF are used only
     * when readRepeatModePref gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatModePref();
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
        Playlist.ShuffleMode shuffleMode = readShuffleModePref();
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
     * A missing key gives OFF. A stored name must match a RepeatMode constant exactly, or valueOf
     * throws IllegalArgumentException.
     */
    private Playlist.RepeatMode readRepeatModePref() {
        final SharedPreferences preferences = getPlayerPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString(PREF_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * A missing key gives SEQUENTIAL. As with repeat mode, a name that matches no constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode readShuffleModePref() {
        final SharedPreferences preferences = getPlayerPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString(PREF_PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first row that was fully visible when saveListPosition last ran, or to row 0
     * when nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's player state name and its current index.
     * NO_POSITION, for example when no row is fully visible, is stored as 0. commit writes
     * synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstItem = 0;
            firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstItem);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE,
                                playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops the flashing and leaves the elapsed time visible, because the blinker may have stopped
     * while the view was hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binding happens only when neither bound nor binding. onStop clears both flags, so each
        // start binds exactly once.
        playerType = PodcastPreferences.getPlaybackMode(Audio622007.this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent =
                    new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, Audio622007.this,
                            AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so the next onStart registers it again.
        if (audioServiceReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.dev731714.app796868.Audio622007.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622007.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622007.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // bind to the cache service
        if (!cacheBound) {
            // bindService's result is stored directly. If the bind fails, cacheBound stays false
            // and the bind is tried again on the next start.
            cacheBound = bindService(
                    new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, Audio622007.this,
                            AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Runs before the service has connected, so the controls first show the no_track state
        // until onServiceConnected calls it again.
        updatePlaybackUi();
    }

    /**
     * Makes the index current, then plays it through the service. The adapter's item at that index
     * is used as a guard: without an item or a bound service, nothing starts. titleView is nulled
     * so the next setTrackTitle looks the view up again. If the service is not yet bound, the play
     * intent also binds it, and onServiceConnected refreshes the UI.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // getAdapter is null before the first refreshTrackList. The cast then gives null, and
        // nothing plays.
        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoResume(false);

                final Intent intent =
                        new Intent(audioService.getPlayAction(), null, Audio622007.this,
                                audioService.getClass());
                // Supply the index of the track to play
                intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                titleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist when leaving, unless a save is already running in the
        // manager.
        if (playlistExpandable) {
            if (!Audio622007_PlaylistManager.isSaving(Audio622007.this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds the player when it is bound or a bind is still pending. Both flags are reset so
        // that onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached seek bar and title view are dropped. progressUpdater stops rescheduling when
        // seekBar is null, and the views are looked up again on the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no swatch, and the bar keeps its colour. The text colour is
        // always passed on to applyToolbarTheme, where -1 selects the theme path.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            final LinearLayout controlsLayout =
                    (LinearLayout) Audio622007.this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The first call creates the adapter and later calls swap its playlist. Each call then gives
     * the adapter the cache service, restarts cache reconciliation and restores the saved scroll
     * position. Does nothing before trackList exists.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622007));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) trackList.getAdapter()).setCacheService(cacheService);
        startCacheSync();
        restoreListPosition();

        // Automatic playback needs both the playlist and the service, so whichever arrives last,
        // the playlist load or the service connection, triggers it. It starts only when the
        // service is stopped, or is paused on a different playlist, so a paused track of
        // this playlist is not replaced.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // A track to play was passed in the intent
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The requested track is used up even when playback did not start, so it is tried
                // only once.
                autoPlayTrack = -1;
            } else if (initialAutoPlay) {
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    int trackToPlay = 0;
                    playTrackAt(trackToPlay);
                }
            } else {
                return;
            }
            initialAutoPlay = false;
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indices, such as a position that no longer exists, are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // Item ids carry the track index and group ids the action. An invalid index gets no items
        // at all. An item without a title still gets the sound and share actions under a generic
        // header. Ringtone also needs telephony.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Polls the position about once a second and reschedules itself only while the service is
     * playing. A position of -1 shows 0:00. It stops once onStop nulls seekBar or the service is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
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
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The
     * controls are enabled only when the service holds this playlist. Otherwise everything resets
     * to the no_track state and the rows are redrawn. The title is replaced only when none is
     * shown yet or it is the no_track placeholder, which keeps a title set by a broadcast.
     */
    private void updatePlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        // fromUser leaves out the setProgress calls made here, so only drags seek.
                        // The time label follows the drag even when the service is on another
                        // playlist and no seek happens.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
                        trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist with this playlist's id, whether it plays, pauses or
     * stops. Every control that acts on the service checks this first.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.hasSameId(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Only check playing state if service is playing same playlist
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!playing) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!playing) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it toolbarTint to show it is active. SEQUENTIAL
     * and any other mode reset the drawable and use the inactive indicatorTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the screen's playlist and on the service's, and shuffles each of them once.
     * isSameInstance stops one shared instance, which onServiceConnected may have adopted, from
     * being shuffled twice. The mode name is then stored under PREF_PLAYLIST_MODE. A non-empty
     * announcement is toasted, and menu items pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String announcement) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.isSameInstance(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        final SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon. ALL_TRACKS shows the plain icon in the active
     * toolbarTint, the second filter replacing the first. OFF and any other mode show the plain
     * icon in indicatorTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ColorInfo.getAttrColor(Audio622007.this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the service's mode before the playlist's, updates the indicator, and stores the mode
     * name under PREF_REPEAT_MODE, where getRepeatMode finds it first from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String announcement) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        final SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * The same click listener handles OK and Cancel, so it must tell them apart by the which
     * value. The cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveClickedListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, positiveClickedListener);
        builder.setNegativeButton(android.R.string.cancel, positiveClickedListener);
        builder.setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the refresh progress in the menu item's action view. Before the menu exists, the
     * request is recorded in progressWhenReady instead, and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The playlist is not put in the intent. It is handed over with setCurrentPlaylist before the
     * SAVE action is started for PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent mgIntent = new Intent("com.mivorio.dev731714.app796868.Audio622007.PlaylistManager.action.SAVE", null,
                Audio622007.this, Audio622007_PlaylistManager.class);
        mgIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio622007_PlaylistManager.setCurrentPlaylist(playlist);
        startService(mgIntent);
    }

    /**
     * Hands the manager a template playlist with the current shuffle and repeat modes. It then
     * asks for expansion from the four resource arrays, with a save afterwards. PLAYLIST_EXPANDED,
     * or an ERROR carrying ERROR_EXPANDING, stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent mgIntent = new Intent("com.mivorio.dev731714.app796868.Audio622007.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio622007_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = PLAYLIST_NAME;
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio622007_PlaylistManager.setCurrentPlaylist(expander.build());
        mgIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio622007_track_files);
        mgIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio622007_track_titles);
        mgIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio622007_track_descriptions);
        mgIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio622007_track_types);
        mgIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        mgIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(mgIntent);
        startRefreshAnimation();
    }

    /**
     * Points the loaded playlist's current index at the service's track, copies the service's
     * playback state, and makes the loaded playlist the service's. When the service list isEqualTo
     * this.playlist, no index is moved. A service list with a different id returns early and is
     * not replaced. Example: the service list has current index 3, but the service's item is
     * loaded track 5, so indexOf gives 5.
     */
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.verify();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.hasSameId(loadedPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                            serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loadedPlaylist.indexOf(item);
                            // When the item is not found through indexOf, the loaded playlist is
                            // searched by uri. An index still -1 fails isValidIndex below, and the
                            // current index stays as it was.
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist yet. playerType is reset whenever a
            // new list is set.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder holds a reference to the service. audioService may come back null, and
            // every use below checks for that.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // Starts the flashing time when the service is already paused on this playlist as the
            // screen connects.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() ==
                    AudioService.PlaybackState.Paused) {
                if (Audio622007.this.blinker != null) {
                    Audio622007.this.blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this one. A matching id
                // makes this screen adopt the service's instance, so both share the index and
                // state, and the adapter is switched to it.
                if (serviceList == null || serviceList.size() == 0) {
                    // No service playlist, or service playlist is empty, set playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.hasSameId(serviceList)) {
                    playlist = serviceList;

                    audioService.playerType = 0;
                    audioService.setAutoResume(false);

                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(serviceList);
                    }
                }
                // Both requests are used up here so that refreshTrackList does not play them
                // again. As in refreshTrackList, the service's state is checked first.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    // Play the track requested through the intent
                    if (canAutoPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    initialAutoPlay = false;
                } else if (initialAutoPlay) {
                    if (canAutoPlay)
                        playTrackAt(0);
                    initialAutoPlay = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            // The cache service is pointed at audio_cache.dat, then AUDIO_CACHE_FILENAME is loaded
            // and merged. Both calls come before the adapter gets the service and reconciliation
            // starts.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge(AUDIO_CACHE_FILENAME);

            // the rows show the tracks' cache state
            if (trackList != null && trackList.getAdapter() != null) {
                ((PlaylistAdapter) trackList.getAdapter()).setCacheService(cacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // With cacheService null, the cache actions fall back to starting the service by
            // intent, and CacheSyncTask skips its work.
            cacheService = null;
            cacheHelper = null;
        }
    };

    /**
     * Empty or null messages are ignored, so callers can pass an optional announcement without
     * checking it.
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
     * statusText is stored even when the view is missing, so the title still survives recreation
     * and updatePlaybackUi can compare against it.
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

    /**
     * The view is looked up once and cached. A missing view makes the call do nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded playlist replaces the screen's
     * playlist, is lined up with the service and shown. NOT_LOADED starts an expansion. An
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playNow is worked out before the playlist is replaced, so it compares the
                // service's list with the old playlist. It is true when the service has no list or
                // has the same one.
                boolean playNow = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().hasSameId(playlist));
                // The modes are read before the swap, so the stored preferences win over whatever
                // the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio622007_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again right away, so the file keeps the modes and
                    // the index just applied.
                    savePlaylist();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio622007.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playNow = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio622007_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev731714.app796868.Audio622007.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev731714.app796868.Audio622007.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // The status extra must be a PlaylistStatus constant name, or valueOf throws.
                    // Only ERROR_EXPANDING gets a response.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the service's broadcasts in the controls. Every action is ignored while the service
     * holds another playlist, errors included.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String s =
                        intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(s);
                // Preparing shows the pause button and a reset time. Stopped clears the time and
                // the title. Playing runs a full refresh. Paused shows play and starts the
                // flashing time. Each state change then redraws the rows.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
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
                        // A stopped player clears a real title to "", but leaves the no_track
                        // placeholder as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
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
                RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
                        trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text that arrives while the service is
                // stopped and a title is showing blanks the title instead.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                }
                setTrackTitle(status);
            } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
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
            } else if (trackList != null && trackList.getAdapter() != null) {
                trackList.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart for status changes, downloads, deletions and loads. onStop unregisters
     * it and sets it to null.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        // cancel(true) may interrupt the old task. The task also checks isCancelled between tracks
        // and skips redrawing once cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Walks every playlist track in the background and checks cache records against files on disk
     * and against the player's state. It returns whether anything changed, and onPostExecute then
     * redraws the rows. Nothing is done without a playlist and a bound cache service.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio622007 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            final Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null) {
                // When the cache is disabled, no file counts as available. Every downloaded record
                // is then marked incomplete, and DOWNLOADED states fall back to NONE.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isDownloaderEnabled();

                final AudioService playerService = activity.audioService;
                if (playerService != null) {
                    boolean playingCurrentPlaylist =
                            currentPlaylist.hasSameId(playerService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so no track
                    // counts as the current one.
                    final AudioItem currentItem =
                            playingCurrentPlaylist ?
                                    playerService.getCurrentItem() :
                                    AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        {
                            String uri = item.uri;
                            boolean sameItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record flagged downloaded whose file is gone is marked
                                // incomplete. A record not flagged, but in state DOWNLOADED,
                                // becomes complete when its file exists and NONE when it does not.
                                if (cacheItem.downloaded) {
                                    boolean haveAvailableFile =
                                            cacheEnabled &&
                                                    activity.cachedFileExists(cacheItem.fileName);
                                    if (!haveAvailableFile) {
                                        activity.cacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean haveAvailableFile =
                                                cacheEnabled &&
                                                        activity.cachedFileExists(cacheItem.fileName);
                                        if (haveAvailableFile) {
                                            activity.cacheService.setCompleted(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED records are queued again while the downloader is enabled.
                                // Outside the current track, PLAYING or STREAMING states left over
                                // from earlier are reset to STOPPED.
                                if (downloadQueued &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.trackType.isLiveStream()) {
                                            activity.cacheService.queueDownload(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!(playingCurrentPlaylist && sameItem)) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (playingCurrentPlaylist && sameItem) {
                                // Mirror the current track's playback state in the cache
                                CacheItem.CacheState newState = null;
                                // A stopped player leaves newState null, so the record keeps its
                                // state.
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (playerService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                if (newState != null) {
                                    activity.cacheService.setStatus(uri, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service, only file reconciliation is done. continue skips
                    // records that are already consistent, so only real changes set changed.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean haveAvailableFile =
                                            cacheEnabled &&
                                                    activity.cachedFileExists(cacheItem.fileName);
                                    if (!haveAvailableFile) {
                                        activity.cacheService.setCompleted(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean haveAvailableFile =
                                                cacheEnabled &&
                                                        activity.cachedFileExists(cacheItem.fileName);
                                        if (haveAvailableFile) {
                                            activity.cacheService.setCompleted(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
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
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed Boolean. onPostExecute runs on the main thread, where
            // it is safe to redraw the adapter.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
                        activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
