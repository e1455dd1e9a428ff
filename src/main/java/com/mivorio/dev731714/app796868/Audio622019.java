/*
 * Runs a playlist screen: it lists tracks in a RecyclerView, drives AudioService by intents and a
 * bound reference, and mirrors playback in the seek bar, time labels, title and shuffle and repeat
 * icons. The playlist is built straight from resource arrays or, when it is expandable, comes from
 * Audio622019_PlaylistManager, whose results return as local broadcasts. onStart binds
 * AudioService and AudioCacheService and registers four receivers; onStop saves, unbinds and
 * unregisters them. The playlist field is shared state that the service connection, the manager
 * receiver and the background CacheRefreshTask all read or replace. Row context menus show track
 * info, set ringtones behind permission prompts, share, and manage cache downloads.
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
 * The activity handles clicks on its own control buttons and also serves as the adapter's
 * row-click and context-menu listener. refreshAdapter passes this instance for the first three
 * PlaylistAdapter constructor arguments, so row taps arrive in onItemClick and menu building in
 * onCreateContextMenu.
 */
public class Audio622019 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it to check this activity
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker appChecker = new MivorioActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady when a swatch other than -1 arrives, and used there as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Holds the last text passed to setTitle, even when the title view is missing. It is saved in
     * the bundle as StatusText and compared with the no_track string to decide whether
     * updateControls may replace the title and whether a stop clears it.
     */
    private String statusText;
    private AudioService            audioService;
    private AudioServiceReceiver    audioServiceReceiver;
    /**
     * Set from the boolean returned by bindService in onStart and again on connection; onStop
     * unbinds the cache connection only while it is true.
     */
    private boolean                 cacheBound;
    private AudioCacheService       audioCacheService;
    private SetRingtoneReceiver     setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager   broadcastManager;
    /**
     * The single CacheRefreshTask that may be running; startCacheSync cancels and replaces it, and
     * onStop cancels it.
     */
    private CacheRefreshTask        cacheTask;
    /**
     * Inflated when dialog 2 is first created and kept so that onPrepareDialog can fill its fields
     * and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is reset to 0 for each newly shown
     * track, captured from the scroll view in onSaveInstanceState, and reapplied by a posted
     * scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These text fields are filled by setTrackInfo, survive recreation through the bundle, and are
     * read by onPrepareDialog, where a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3) and cleared when
     * showTrackInfo runs or the fetch is cancelled. It is saved as GettingTrackInfo, so a
     * recreated screen still knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch task. The progress dialog's cancel listener and onDestroy cancel it
     * with interruption allowed.
     */
    TrackInfoTask metadataTask;
    /**
     * The uri of the last live stream whose fetch gave no metadata. onPrepareDialog passes a live
     * stream's uri through isNewHtml and shows empty info instead of fetching again when it
     * matches.
     */
    volatile String lastBadHtml;
    /**
     * Decided by Playlist.isExpandable in onCreate or restored from the bundle. It controls
     * whether onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. It is consumed once, by
     * refreshAdapter or by the service connection, whichever first has both a playlist and a
     * service.
     */
    private boolean autoPlayPending;
    /**
     * Set true when a non-configuration instance is retained and reset to false in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu. It is null until the menu is created, and it stays
     * null when needRefreshAction removes the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the menu item existed.
     * onCreateOptionsMenu then shows the spinner. The flag is saved in the bundle so the request
     * survives recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists and restored
     * from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. The dialog's OK and cancel handlers clear it, and
     * onCreate uses it to choose the maximum age of the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. The service connection may replace it with the service's own
     * instance when the ids match, and the manager receiver replaces it with each loaded or
     * expanded playlist.
     */
    private Playlist playlist;
    private PlaylistLoadTask pendingLoad;
    private SeekBar     seekBar;
    private TextView    currentTimeView;
    private TextView    totalTimeView;
    private TextView    titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to StationNames.getName to build share text when an item yields no description of its
     * own.
     */
    int fallbackIconId = -1;
    /**
     * Both pending fields use -1 for no pending request. pendingTrackRequest holds the request
     * type 1, 2 or 3, which also serves as the permission request code. pendingRingtoneType holds
     * the list index of the track.
     */
    private int pendingTrackRequest = -1;
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences each time the screen starts.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;
    /**
     * One Toast is kept and reused, so a new message replaces the text of the one showing instead
     * of queuing behind it.
     */
    private Toast       toast = null;
    /**
     * Both colors start from the same preset value until applyThemeColors computes them from the
     * theme or the toolbar swatch.
     */
    private int         accentColor = -536870913;
    private int         tintColor = -536870913;
    private boolean     serviceBound = false;
    /**
     * Set as soon as a bind is started, before the connection arrives, so a second onStart does
     * not bind again. onStop unbinds when either flag is set.
     */
    private boolean     bindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the row context menu
     * and the share action of the options menu.
     */
    private boolean     ringtoneEnabled = true;
    private boolean     notificationEnabled = true;
    private boolean     alarmEnabled = true;
    private boolean     shareEnabled = true;
    private boolean     shareVisible = true;
    /**
     * The visibility the next blink tick gives the current-time label; each tick applies it and
     * then flips it.
     */
    private boolean     titleVisible = false;
    /**
     * Created while the activity is being constructed, so posts to it run on the thread that
     * created the activity. Fetch callbacks route dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation read in onCreate, or -1 if no display was available.
     */
    private int rotation = -1;
    /**
     * The track index from the AutoPlayTrack intent extra on a fresh creation, or -1 for none; it
     * is consumed once by refreshAdapter or the service connection.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reconciles this screen's playlist with the one the
     * service holds and runs any pending auto-play. On disconnect it only clears serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            // The binder carries a reference to the service, and the result may be null.
            // updateControls copes with a null service, and the later steps check it.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateControls();
            isSeekBarLoggingEnabled();
            // A service that is paused on this playlist makes the current-time label start
            // blinking straight away, matching what the Paused broadcast does.
            if ( audioService != null
            &&   isPlayingCurrent()
            &&   audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
            {
                startBlinking();
            }

            // Three outcomes are possible. A non-empty service playlist with the same id is
            // adopted, so both sides share one instance. An empty or missing service playlist is
            // replaced by this one. A non-empty playlist with another id is left alone.
            if ( playlist != null
            &&   audioService != null )
            {
                Playlist playingPlaylist = audioService.getPlaylist();

                if ( playingPlaylist != null
                &&   playingPlaylist.size() != 0 )
                {
                    if ( playlist.hasSameId( playingPlaylist ) )
                    {
                        // The service already plays this playlist, so adopt its copy
                        playlist = playingPlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoResume( isCacheRefreshEnabled() );
                        isCacheRefreshEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.setPlaylist( playingPlaylist );
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 0;
                    audioService.setAutoResume( isCacheRefreshEnabled() );
                }
                isCacheRefreshEnabled();

                // An explicit track from the intent wins over the plain auto-play flag, which
                // plays the first track. As in refreshAdapter, playback starts only if the service
                // is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || ( audioService.isPaused() && !playlist.hasSameId( audioService.getPlaylist() ) );
                if ( autoPlayTrack >= 0 )
                {
                    if ( canAutoPlay )
                        playTrack( autoPlayTrack );
                    // Both flags are cleared whether or not playback started, so a later
                    // refreshAdapter cannot start the track a second time.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if ( autoPlayPending )
                {
                    if ( canAutoPlay )
                        playTrack( 0 );
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected( ComponentName className )
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; it shares the cache file, gives the adapter the service for
     * drawing cache state, and starts a reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            // Select the shared cache file and merge in this screen's cache contents
            audioCacheService.selectFile( "audio_cache.dat" );
            audioCacheService.loadAndMerge( "Audio622019_cache.dat" );
            isCacheRefreshEnabled();

            // the rows show the tracks' cache state
            if ( recyclerView != null
            &&   recyclerView.getAdapter() != null )
            {
                ((PlaylistAdapter)recyclerView.getAdapter()).setCacheService( audioCacheService );
            }
            // The sync runs after the adapter has the cache service, so a change it reports can
            // redraw rows that show the cache state.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected( ComponentName className )
        {
            // Clearing the reference makes every cache action in onContextItemSelected fall back
            // to sending intents to the service instead of calling it directly.
            audioCacheService = null;
            pendingLoad = null;
            isCacheRefreshEnabled();
        }
    };

    /**
     * Toggles the visibility of the current time label while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer( new Runnable()
    {
        @Override
        public void run()
        {
            if ( currentTimeView != null )
            {
                // Each tick applies titleVisible and then flips it, so successive ticks alternate
                // between shown and hidden. stopBlinking leaves the label visible.
                currentTimeView.setVisibility( titleVisible ? View.VISIBLE : View.INVISIBLE );
                titleVisible = !titleVisible;
            }
        }
    } );

    /**
     * Updates the seek bar and current time once a second while playing.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    // getCurrentPosition reports -1 when the position is unknown. In that case the
                    // label shows 0:00 instead of a formatted time.
                    int seekMS = audioService.getCurrentPosition();

                    if ( seekMS != -1 )
                    {
                        seekBar.setProgress( seekMS );
                        setCurrentTime( formatTime( seekMS ) );
                    }
                    else
                    {
                        seekBar.setProgress( seekMS );
                        setCurrentTime( "0:00" );
                    }

                    // The runnable reposts itself only while the service is playing. Once it
                    // pauses or stops the chain ends, and updateControls restarts it when playback
                    // resumes.
                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressRunnable, 1000L );
                    }
                    return;
                }
                // Reached only when the seek bar has not been found yet; nothing is rescheduled,
                // so the progress loop stops here.
                isSeekBarLoggingEnabled();
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". If the item has a shareable uri, a space and the uri are added. With
     * no title, only the uri is used. With no item, or neither title nor uri, the result is "".
     */
    private String describeItem( AudioItem item )
    {
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        String text = "";

        if ( item != null )
        {
            String title = item.title;
            if ( title != null
            &&   title.length() > 0 )
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // An artist, album or year counts as present only if it is non-null and non-empty.
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                // The parenthesised part lists only the fields that are present, joined by ", ".
                // For example, title "T" with album "B" and year "2001" gives "T (B, 2001)", and
                // title "T" with only artist "A" gives "T (A)".
                if ( hasArtist
                ||   hasAlbum
                ||   hasYear )
                {
                    title += " (";
                    if ( hasArtist )
                    {
                        title += artist;
                        if ( hasAlbum )
                        {
                            title += ", " + album;
                        }
                        if ( hasYear )
                        {
                            title += ", " + year;
                        }
                    }
                    else if ( hasAlbum )
                    {
                        title += album;
                        if ( hasYear )
                        {
                            title += ", " + year;
                        }
                    }
                    else if ( hasYear )
                    {
                        title += year;
                    }
                    title += ")";
                }

                // A remote item gets its uri appended after a space. A local item is described by
                // its title and extras alone.
                if ( item.isRemote() )
                {
                    text = ( title.length() > 0 ? title + " " : title ) + item.uri;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                // With no title the uri alone is used, whether or not the item is remote.
                String uri = item.uri;

                if ( uri != null
                &&   uri.length() > 0 )
                {
                    text = item.uri;
                }
            }
        }

        // The built text becomes the argument of the listening_to string, so callers receive the
        // finished sentence. An empty text gives "", and callers then substitute the station name.
        return text.length() > 0 ? getString( R.string.listening_to, text ) : "";
    }

    /**
     * Make sure storage can be written before setting the ringtone of the
     * given request type for the given track.
     */
    private void requestStoragePermission( int requestType, int trackIndex )
    {
        // Stores the request type and track index so that the rationale dialog, the permission
        // result or the settings screen can continue the flow later. Each path resets both to -1
        // when it ends.
        pendingTrackRequest = requestType;
        pendingRingtoneType = trackIndex;
        // When write access is missing the method asks for it and returns. It shows a rationale
        // dialog first when the system advises one. In both cases the request type doubles as the
        // permission request code, which onRequestPermissionsResult maps back to a ringtone type.
        if ( ContextCompat.checkSelfPermission( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) != PackageManager.PERMISSION_GRANTED )
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) )
            {
                showConfirmDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                switch ( which )
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingTrackRequest when
                                        // the button is pressed, not captured at the time the
                                        // dialog was built.
                                        ActivityCompat.requestPermissions( Audio622019.this,
                                                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                pendingTrackRequest );
                                        return;

                                    // showConfirmDialog sends the Cancel button to this same
                                    // listener, so any button other than OK ends the pending
                                    // request.
                                    default:
                                        pendingTrackRequest = -1;
                                        pendingRingtoneType = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                pendingTrackRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        } );
                return;
            }
            ActivityCompat.requestPermissions( this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType );
            return;
        }

        // With permission already granted the ringtone is set at once: 1 maps to the ringtone, 2
        // to the notification sound and 3 to the alarm sound. Any other value does nothing.
        switch ( requestType )
        {
            case 1:
                setRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
                break;

            case 2:
                setRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                break;

            case 3:
                setRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
                break;

            default:
                break;
        }
        pendingTrackRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMS as an
     * extra. onCreate passes 86400000 (one day) or 0, and onRestart passes one day. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the receiver expand the
     * playlist from resources.
     */
    protected void startPlaylistLoad( long maxAgeMS )
    {
        Intent load = new Intent( "com.mivorio.dev731714.app796868.Audio622019.PlaylistManager.action.LOAD", null,
                this, Audio622019_PlaylistManager.class );
        load.putExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622019_playlist.json" );
        load.putExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS );
        startService( load );
    }

    /**
     * Fill the track info fields from the given item and stream metadata.
     */
    private void setTrackInfo( AudioItem item, StreamMetadata info )
    {
        String s;

        // Both null and the StreamMetadata.empty() instance, compared by reference, count as having
        // no metadata; a file's metadata carries its tags.
        boolean hasInfo = info != null
                       && info != StreamMetadata.empty();
        // Live-stream details apply only when metadata exists and the item is a live stream;
        // anything else gets the plain title and an empty stream block.
        if ( hasInfo
        &&   item.trackType.isLiveStream() )
        {
            String sep = System.getProperty( "line.separator" );

            // A known song title is added below the station title after two line separators. For
            // example, item "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
            if ( info.getSongTitle().length() > 0 )
            {
                trackInfoTitle = item.title + sep + sep + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // A non-zero status reads as online. The stream block then lists current and unique
            // listeners, peak listeners, maximum listeners and bitrate, each on its own line.
            s = getString( info.status != 0 ? R.string.metadata_status_online
                                            : R.string.metadata_status_offline )
                + sep
                + getString( R.string.metadata_current_listeners,
                             info.currentListeners, info.uniqueListeners )
                + sep
                + getString( R.string.metadata_peak_listeners, info.peakListeners )
                + sep
                + getString( R.string.metadata_max_listeners, info.maxListeners )
                + sep
                + getString( R.string.metadata_bitrate, info.bitrate );
        }
        else
        {
            trackInfoTitle = item.title;
            s = "";
        }
        trackInfoShoutcast = s;
        // Artist, album and year come from a file's tags; left blank, onPrepareDialog hides those
        // sections.
        trackInfoArtist = hasInfo ? info.artist : "";
        trackInfoAlbum = hasInfo ? info.album : "";
        trackInfoYear = hasInfo ? info.year : "";
        // The description always comes from the playlist item, never from the fetched metadata.
        trackInfoDescription = item.description;
    }

    /**
     * Replace the progress dialog with the track info dialog for the given item.
     */
    private void showTrackInfo( final AudioItem trackItem, final StreamMetadata trackInfo )
    {
        // The fetch bookkeeping is cleared at once on the calling thread. The dialog work is
        // posted to handler, so it runs on the thread that created the activity whichever thread
        // reported the result.
        metadataTask = null;
        pendingTrackItem = null;
        if ( handler != null )
        {
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
                    removeDialog( 3 );
                    setTrackInfo( trackItem, trackInfo );
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );
                    // A live stream that produced no metadata has its uri recorded. Asking for its
                    // info again then shows empty info at once instead of fetching.
                    if ( trackItem.trackType.isLiveStream() && ( trackInfo == null || trackInfo == StreamMetadata.empty() ) )
                    {
                        lastBadHtml = trackItem.uri;
                    }
                }
            } );
        }
    }

    /**
     * Colors the shuffle indicator by mode: sequential gets the default icon in tintColor, shuffle
     * keeps the current icon in accentColor, and any other mode resets both.
     */
    private void updateShuffleIcon( Playlist.ShuffleMode mode )
    {
        int color;

        ImageButton btn = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( btn != null )
        {
            switch ( mode )
            {
                case SEQUENTIAL:
                    btn.setImageDrawable( getResources()
                                            .getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    color = tintColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    btn.setImageDrawable( getResources()
                                            .getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    btn.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
                    return;
            }
            btn.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Apply the shuffle mode to this screen's playlist, the service's playlist
     * and the preferences, then show the given text as a toast.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String text )
    {
        Playlist otherPlaylist;

        if ( playlist != null )
        {
            // This screen's playlist is reordered as soon as shuffle is switched on; switching it
            // off only changes the mode field.
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        if ( audioService != null )
        {
            otherPlaylist = audioService.getPlaylist();
        }
        else
        {
            otherPlaylist = null;
        }

        if ( otherPlaylist != null )
        {
            otherPlaylist.shuffleMode = mode;
            // The service's playlist is reshuffled only when isSameInstance says it is not this
            // screen's own playlist. This avoids giving a playlist adopted from the
            // service a second, different order.
            if ( mode == Playlist.ShuffleMode.SHUFFLE
            &&   ( playlist != null ? !otherPlaylist.isSameInstance( playlist ) : true ) )
            {
                otherPlaylist.shuffle();
            }
        }
        updateShuffleIcon( mode );

        // Persisted under PLAYLIST_MODE, which loadShuffleMode reads back. Because of that, the
        // stored value wins over the playlist's own mode in getShuffleMode.
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }

        if ( text != null
        &&   text.length() > 0 )
        {
            showToast( text );
        }
    }

    private void updateRepeatIcon( Playlist.RepeatMode mode )
    {
        int color;

        ImageView btn = (ImageView)findViewById( R.id.indicator_repeat );
        if ( btn != null )
        {
            // OFF uses the plain repeat icon in tintColor. ONE_TRACK uses the repeat-one icon in
            // accentColor. ALL_TRACKS uses the plain icon in accentColor, because the final
            // setColorFilter after the switch replaces the primary-color filter set in that case.
            switch ( mode )
            {
                case OFF:
                    btn.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    color = tintColor;
                    break;

                case ONE_TRACK:
                    btn.setImageDrawable( getResources()
                                            .getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    btn.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    btn.setColorFilter( ColorInfo.getAttrColor( this, R.attr.colorPrimary ) );
                    color = accentColor;
                    break;

                default:
                    btn.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    btn.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
                    return;
            }
            btn.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Apply the repeat mode to the service, the playlist and the preferences,
     * then show the given text as a toast.
     */
    private void setRepeatMode( Playlist.RepeatMode newMode, String modeText )
    {
        // Unlike the shuffle mode, the repeat mode reaches the service through its own setter
        // instead of through a field on the service's playlist.
        if ( audioService != null )
        {
            audioService.setRepeatMode( newMode );
        }
        if ( playlist != null )
        {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon( newMode );

        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                // Persisted under REPEAT_MODE, which loadRepeatMode reads back first in
                // getRepeatMode.
                editor.putString( "REPEAT_MODE", newMode.name() );
                editor.commit();
            }
        }

        if ( modeText != null
        &&   modeText.length() > 0 )
        {
            showToast( modeText );
        }
    }

    /**
     * Show a message dialog whose buttons both report to the given listener.
     */
    private void showConfirmDialog( String message,
                                    DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener )
    {
        // A listener tells the buttons apart by the which value: BUTTON_POSITIVE for OK and
        // BUTTON_NEGATIVE for Cancel. Dismissing the dialog without a button goes only to
        // cancelListener.
        new AlertDialog.Builder( this )
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void updatePlayPauseButtons( boolean playing )
    {
        // Pause is shown only while playing and the service holds this screen's playlist;
        // otherwise Play is shown. Both buttons are looked up lazily because onCreate may not have
        // found them.
        boolean isCurrentTrack = playing && isPlayingCurrent();

        if ( playButton == null )
        {
            playButton = (ImageButton)findViewById( R.id.play );
        }

        if ( playButton != null )
        {
            playButton.setVisibility( isCurrentTrack ? View.GONE : View.VISIBLE );
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }

        if ( pauseButton != null )
        {
            pauseButton.setVisibility( isCurrentTrack ? View.VISIBLE : View.GONE );
        }
    }

    /**
     * Always returns true.
     */
    private static boolean isControlRefreshEnabled()
    {
        return true;
    }

    private boolean isCachedFilePresent( String uri )
    {
        // Checks for the named file inside the cache service's directory. It returns false when
        // the cache service is not bound or the name is null or empty.
        return audioCacheService != null
            && uri != null
            && uri.length() > 0
            && new File( audioCacheService.getCacheDirectory(), uri ).exists();
    }

    private boolean isNewHtml( String html )
    {
        // A null uri is never new. While lastBadHtml is null, every non-null uri counts as new.
        return html != null
            && !html.equals( lastBadHtml );
    }

    static String formatTime( int timeMs )
    {
        return TimeFormatter.format( timeMs );
    }

    /**
     * Ask the user to allow this app to modify system settings.
     */
    private void requestWriteSettingsPermission( int requestType, int trackIndex )
    {
        // OK opens the system screen for changing system settings for this package with request
        // code 50. onActivityResult then continues into the storage permission step if writing
        // settings became allowed.
        pendingTrackRequest = requestType;
        pendingRingtoneType = trackIndex;
        showConfirmDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
                                    intent.setData( Uri.parse( "package:com.mivorio.dev731714.app796868" ) );
                                    startActivityForResult( intent, 50 );
                                    return;
                                }

                            default:
                                pendingTrackRequest = -1;
                                pendingRingtoneType = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingTrackRequest = -1;
                        pendingRingtoneType = -1;
                    }
                } );
    }

    /**
     * A static route into showTrackInfo for code that holds a reference to the activity.
     */
    static void postTrackInfo( Audio622019 activity, AudioItem item, StreamMetadata info )
    {
        activity.showTrackInfo( item, info );
    }

    /**
     * Carry the service's current track and playback state over to the given
     * playlist and hand it to the service.
     */
    private void syncPlaylist( Playlist newPlaylist )
    {
        // Hands a newly loaded playlist to the service. It tries to keep the service's current
        // track and always copies the service's playback state. If the service already plays a
        // playlist with a different id, it returns without handing anything over.
        if ( audioService != null
        &&   newPlaylist != null )
        {
            Playlist oldCurrent = audioService.getPlaylist();
            if ( oldCurrent != null )
            {
                Playlist.verify();
                // Callers assign the field playlist to the new playlist before calling this
                // method. So this check compares the service's playlist with the new one itself,
                // and the track index is carried over only when they differ.
                if ( !oldCurrent.isEqualTo( playlist ) )
                {
                    if ( !oldCurrent.hasSameId( newPlaylist ) )
                    {
                        return;
                    }

                    // The service playlist's current index is used as is when its item matches the
                    // service's current item. For example, with index 2 matching, the new playlist
                    // is set to index 2. Otherwise the current item is looked up in the new
                    // playlist, first as an item and then by uri.
                    int oldTrack = oldCurrent.getCurrentIndex();
                    if ( oldTrack == -1
                    ||   !AudioItem.areSame( oldCurrent.getItem( oldTrack ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if ( currentItem != null )
                        {
                            oldTrack = newPlaylist.indexOf( currentItem );
                            if ( oldTrack == -1 )
                            {
                                oldTrack = newPlaylist.indexOfUri( currentItem.uri );
                            }
                        }
                        else
                        {
                            oldTrack = -1;
                        }
                    }
                    // An index of -1, or one outside the new playlist, leaves the new playlist's
                    // current index unchanged.
                    if ( newPlaylist.isValidIndex( oldTrack ) )
                    {
                        newPlaylist.setCurrentIndex( oldTrack );
                    }
                }

                // Always copy the playback state
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist at all, so a fresh service receives
            // the new one.
            audioService.setPlaylist( newPlaylist );
            audioService.playerType = 0;
        }
    }

    /**
     * Null or empty text shows nothing. Otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast( String text )
    {
        if ( text != null
        &&   text.length() > 0 )
        {
            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null )
            {
                toast.setText( text );
                toast.show();
            }
        }
    }

    private static boolean isSeekBarLoggingEnabled()
    {
        return false;
    }

    /**
     * Computes the accent and tint colors and applies them to the controls. -1 means the accent is
     * derived from the toolbar theme; if there is no toolbar theme, the previous accent stays.
     * tintColor is the theme's inactive variant of the accent, or the accent itself when there is
     * no toolbar theme.
     */
    private void applyThemeColors( int newAccentColor )
    {
        ImageView imageView;
        TextView  textView;

        // First step: make sure we have a complete set of colors

        if ( newAccentColor == -1 )
        {
            int tbarTheme = ColorInfo.getAttrResourceId( this, R.attr.toolbar_theme );

            if ( tbarTheme != 0 )
            {
                newAccentColor = ColorInfo.getControlColor( ColorInfo.getThemedContext( this, tbarTheme ) );
                accentColor = newAccentColor;
            }
        }
        else
        {
            accentColor = newAccentColor;
        }

        tintColor = accentColor;

        int tbarTheme = ColorInfo.getAttrResourceId( this, R.attr.toolbar_theme );

        if ( tbarTheme != 0 )
        {
            tintColor = ColorInfo.getInactiveColor( ColorInfo.getThemedContext( this, tbarTheme ), accentColor );
        }

        // Second step: apply them to the widgets on this screen

        imageView = (ImageView)findViewById( R.id.play );
        if ( imageView != null )
        {
            imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }

        imageView = (ImageView)findViewById( R.id.pause );
        if ( imageView != null )
        {
            imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }

        textView = (TextView)findViewById( R.id.track_title );
        if ( textView != null )
        {
            textView.setTextColor( accentColor );
        }

        textView = (TextView)findViewById( R.id.time_current );
        if ( textView != null )
        {
            textView.setTextColor( accentColor );
        }

        imageView = (ImageView)findViewById( R.id.prev );
        if ( imageView != null )
        {
            imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }

        imageView = (ImageView)findViewById( R.id.next );
        if ( imageView != null )
        {
            imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }

        imageView = (ImageView)findViewById( R.id.indicator_shuffle );
        if ( imageView != null )
        {
            imageView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
        }

        imageView = (ImageView)findViewById( R.id.indicator_repeat );
        if ( imageView != null )
        {
            imageView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
        }

        textView = (TextView)findViewById( R.id.time_total );
        if ( textView != null )
        {
            textView.setTextColor( accentColor );
        }
    }

    /**
     * Set one of the device's ringtones to the selected audio item.  If the
     * ringtone cannot be set, then display the error.
     */
    private void setRingtone( int idx, int type )
    {
        // Checks run in this order: storage is mounted, a playlist exists, the index is valid, the
        // item is not a live stream, and the device has telephony when a ringtone is requested.
        // Each failure shows a long toast and stops. The work itself is done by
        // SetRingtoneService, which reports back by broadcasts that SetRingtoneReceiver receives.
        AudioItem item = null;
        Intent svcIntent;

        if ( !isStorageMounted() )
        {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage,
                                             getTypeLabel( type ) ),
                                             Toast.LENGTH_LONG ).show();
            return;
        }

        if ( playlist != null )
        {
            // An out-of-range index leaves item null, which leads to the
            // could-not-get-selected-item toast below.
            if ( playlist.isValidIndex( idx ) )
            {
                item = playlist.getItem( idx );
            }
            if ( item != null )
            {
                if ( item.trackType.isLiveStream() )
                {
                    Toast.makeText( this, getString( R.string.unable_to_set_live_stream,
                                                      getTypeLabel( type ) ),
                                          Toast.LENGTH_LONG ).show();
                    return;
                }

                if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE )
                {
                    Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG ).show();
                    return;
                }
                svcIntent = new Intent( this, SetRingtoneService.class );
                svcIntent.putExtra( "com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item );
                svcIntent.putExtra( "com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                svcIntent.putExtra( "com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type );
                startService( svcIntent );
            }
            else
            {
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
    }

    private void setTotalTime( String text )
    {
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView)findViewById( R.id.time_total );
        }
        if ( totalTimeView != null )
        {
            totalTimeView.setText( text );
        }
    }

    private static boolean isNowPlayingLoggingEnabled()
    {
        return true;
    }

    /**
     * Makes idx current and starts the service on it. Without a service only the playlist index
     * changes. If the service exists but is not bound, the play intent doubles as the bind intent,
     * and the controls refresh when the connection arrives.
     */
    private void playTrack( int idx )
    {
        AudioItem item;

        if ( playlist != null )
        {
            playlist.setCurrentIndex( idx );
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter at the same index, so it follows what the list shows.
        item = adapter != null ? (AudioItem)adapter.getItem( idx ) : null;

        if ( item != null
        &&   audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.playerType = 0;
            // Auto-resume is turned off because the user explicitly picked a track.
            audioService.setAutoResume( false );
            Intent svcIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            svcIntent.putExtra( "com.mivorio.dev731714.app796868.extra.TRACK_INDEX", idx );
            startService( svcIntent );

            // Clearing titleView makes the next updateControls treat the title as unset, so it
            // shows the service's now-playing text.
            titleView = null;
            if ( !serviceBound )
            {
                bindRequested = true;
                bindService( svcIntent, playerConnection, Context.BIND_AUTO_CREATE );
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTime( String text )
    {
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView)findViewById( R.id.time_current );
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText( text );
        }
    }

    /**
     * Always returns false.
     */
    private static boolean isCacheRefreshEnabled()
    {
        return false;
    }

    private static String getEventName()
    {
        // Builds the name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getTypeLabel( int type )
    {
        int labelId;

        // Only the three RingtoneManager types the menu offers have labels; any other type throws
        // IllegalArgumentException.
        switch ( type )
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }

        return getString( labelId );
    }

    private void setTitle( String text )
    {
        // statusText is recorded before the view lookup, so it is kept for saving and comparisons
        // even when the title view is missing.
        statusText = text;
        if ( titleView == null )
        {
            titleView = (TextView)findViewById( R.id.track_title );
        }
        if ( titleView != null )
        {
            titleView.setText( text );
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service and saves it
     * afterwards. The spinner runs until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    protected void expandPlaylist()
    {
        Intent loadPlaylist = new Intent( "com.mivorio.dev731714.app796868.Audio622019.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio622019_PlaylistManager.class );
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander( this );

        exp.templateName = "Audio622019/playlist_55";
        exp.source = Playlist.Source.AUTOMATIC;
        exp.shuffleMode = getShuffleMode();
        exp.repeatMode = getRepeatMode();
        exp.activityClassName = getClass().getName();
        // The template playlist goes into the manager's static slot. That is the same slot the
        // receiver reads back with getCurrentPlaylist once the expansion is reported.
        Audio622019_PlaylistManager.setCurrentPlaylist( exp.build() );
        loadPlaylist.putExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio622019_track_files );
        loadPlaylist.putExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio622019_track_titles );
        loadPlaylist.putExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio622019_track_descriptions );
        loadPlaylist.putExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio622019_track_types );
        loadPlaylist.putExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622019_playlist.json" );
        loadPlaylist.putExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( loadPlaylist );
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It hands over
     * the cache service, which may be null, starts a cache pass and restores the saved scroll
     * position. It then runs any pending auto-play.
     */
    private void refreshAdapter()
    {
        if ( recyclerView == null )
        {
            return;
        }

        if ( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this,
                    playlist, R.layout.audio_list_row_audio622019 ) );
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if ( adapter != null )
            {
                adapter.setPlaylist( playlist );
            }
        }
        ((PlaylistAdapter)recyclerView.getAdapter()).setCacheService( audioCacheService );
        startCacheSync();
        restoreScroll();

        if ( playlist != null
        &&   audioService != null )
        {
            // An explicit track index takes precedence over the plain auto-play flag. Playback
            // starts only if the service is stopped, or paused on a different playlist. A service
            // paused on this same playlist is left alone so its track can be resumed.
            if ( autoPlayTrack >= 0 )
            {
                boolean samePlaylist = playlist.hasSameId( audioService.getPlaylist() );

                if ( audioService.isStopped()
                ||   audioService.isPaused() && !samePlaylist )
                {
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
            }
            else
            {
                if ( !autoPlayPending )
                {
                    // With nothing pending the method returns, so the flag reset below is skipped;
                    // the flag is already false in that case.
                    return;
                }

                boolean samePlaylist = playlist.hasSameId( audioService.getPlaylist() );

                if ( audioService.isStopped()
                ||   audioService.isPaused() && !samePlaylist )
                {
                    playTrack( 0 );
                }
            }
            // Cleared whether or not playback started, so auto-play is attempted only once.
            autoPlayPending = false;
        }
    }

    /**
     * One named preferences file holds the shuffle and repeat modes. It is separate from the
     * activity-private preferences used for the scroll position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences( "com.mivorio.dev731714.app796868.AudioActivity",
                Context.MODE_PRIVATE );
    }

    /**
     * The repeat mode from the preferences, else from the playlist or the service.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // A missing key already reads as OFF, so the playlist and service fallbacks apply only
        // when getPrefs returns null.
        Playlist.RepeatMode mode = loadRepeatMode();

        if ( mode == null )
        {
            if ( playlist != null )
            {
                mode = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The shuffle mode from the preferences, else from the playlist or the service.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // As with the repeat mode, a missing key reads as SEQUENTIAL, so the fallbacks apply only
        // when getPrefs returns null.
        Playlist.ShuffleMode mode = loadShuffleMode();

        if ( mode == null )
        {
            if ( playlist != null )
            {
                mode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a constant name;
        // setRepeatMode writes only name() values.
        return prefs != null
                ? Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) )
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) )
                : null;
    }

    private void restoreScroll()
    {
        // Reads the index saved by saveScroll from the activity's own preferences, with 0 when
        // none was saved.
        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            int firstItem = prefs.getInt( "listIndex", 0 );
            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition( firstItem );
            }
        }
    }

    private void saveScroll()
    {
        if ( layoutManager != null )
        {
            // Saves the first completely visible row, or 0 when no row is fully visible. It also
            // saves the playlist's player state and current index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == RecyclerView.NO_POSITION )
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();

                if ( editor != null )
                {
                    editor.putInt( "listIndex", listIndex );
                    if ( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar()
    {
        if ( seekBar == null )
        {
            seekBar = (SeekBar)findViewById( R.id.seekbar );
        }
        if ( seekBar != null )
        {
            seekBar.setProgress( 0 );
        }
        setCurrentTime( "0:00" );
    }

    private boolean isPlayingCurrent()
    {
        // The playlists are matched by id, not by instance, so a reloaded copy of the same
        // playlist still counts as current.
        return audioService != null
            && playlist != null
            && playlist.hasSameId( audioService.getPlaylist() );
    }

    private boolean canWriteSettings()
    {
        // Before Android M, writing system settings needs no runtime approval, so the result is
        // true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite( this ) : true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm =
                (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );

        // A missing telephony manager counts as having telephony. Only a device that reports
        // PHONE_TYPE_NONE is treated as unable to take calls, which hides the ringtone entry and
        // blocks setting a ringtone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking()
    {
        if ( blinker != null )
        {
            blinker.start();
        }
    }

    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    /**
     * The spinner is shown by expanding the refresh item's action view. Before the menu exists,
     * the request is kept in progressWhenReady instead.
     */
    private void showRefreshSpinner()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.expandActionView( refreshMenuItem );
            progressWhenReady = false;
        }
        else
        {
            // Show it once the menu item exists
            progressWhenReady = true;
        }
    }

    private void hideRefreshSpinner()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        // The pending request is cleared in both cases, so a spinner asked for before the menu
        // existed is never shown after this call.
        progressWhenReady = false;
    }

    /**
     * Redraws every playback control from the service. The seek bar is looked up anew each time
     * because onStop nulls it, and without it nothing is updated. The seek listener is installed
     * again on each call.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById( R.id.seekbar );
        if ( seekBar == null )
        {
            return;
        }

        // When the service is unbound or playing another playlist, the controls reset to the idle
        // state and the rows redraw so no track is marked as playing.
        if ( audioService == null
        ||   !isPlayingCurrent() )
        {
            seekBar.setEnabled( false );
            seekBar.setProgress( 0 );
            updatePlayPauseButtons( false );
            setCurrentTime( "0:00" );
            setTotalTime( "0:00" );
            setTitle( getString( R.string.no_track ) );
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled( true );

        if ( audioService.isPrepared() )
        {
            seekBar.setMax( audioService.getDuration() );

            // The title is replaced only when no title view is cached or it shows nothing or the
            // no_track text, so an error message set by the receiver stays.
            if ( titleView == null
            ||   statusText == null
            ||   statusText.equals( getString( R.string.no_track ) ) )
            {
                setTitle( audioService.getNowPlayingText() );
            }

            int timeMs = audioService.getCurrentPosition();
            String timeStr;

            if ( timeMs != -1 )
            {
                seekBar.setProgress( timeMs );
                timeStr = TimeFormatter.format( timeMs );
            }
            else
            {
                seekBar.setProgress( 0 );
                timeStr = "0:00";
            }
            setCurrentTime( timeStr );

            timeMs = audioService.getDuration();
            setTotalTime( timeMs != -1 ? TimeFormatter.format( timeMs ) : "0:00" );

            // Starts the once-a-second progress loop while playing.
            if ( audioService.isPlaying() )
            {
                seekBar.postDelayed( progressRunnable, 1000L );
            }
        }
        else
        {
            seekBar.setProgress( 0 );
        }

        // Seek the player when the user drags the seek bar

        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged( SeekBar bar, int progress, boolean fromUser )
            {
                if ( fromUser
                &&   audioService != null )
                {
                    // Dragging while the service plays another playlist only moves the label;
                    // nothing is seeked.
                    if ( isPlayingCurrent() )
                    {
                        audioService.seekTo( progress );
                    }
                    setCurrentTime( formatTime( progress ) );
                }
            }

            @Override
            public void onStartTrackingTouch( SeekBar bar )
            {
            }

            @Override
            public void onStopTrackingTouch( SeekBar bar )
            {
            }
        } );

        updatePlayPauseButtons( audioService.isPlaying() );
    }

    /**
     * Puts this playlist into the manager's static slot and asks the manager to save it to the
     * JSON file. The receiver takes no action on the PLAYLIST_SAVED reply.
     */
    protected void savePlaylist()
    {
        Intent savePlaylist = new Intent( "com.mivorio.dev731714.app796868.Audio622019.PlaylistManager.action.SAVE", null,
                this, Audio622019_PlaylistManager.class );
        savePlaylist.putExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622019_playlist.json" );
        Audio622019_PlaylistManager.setCurrentPlaylist( playlist );
        startService( savePlaylist );
    }

    private void updateModeIcons()
    {
        updateShuffleIcon( getShuffleMode() );
        updateRepeatIcon( getRepeatMode() );
    }

    private void stopBlinking()
    {
        if ( blinker != null
        &&   currentTimeView != null )
        {
            blinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    @Override
    public void onItemClick( int listIndex )
    {
        // Negative row indexes are ignored.
        if ( listIndex < 0 )
        {
            return;
        }

        playTrack( listIndex );
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, int listIndex )
    {
        // Each menu entry uses its group id for the action and its item id for the list index;
        // onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification
        // sound, 3 alarm sound and 4 share.
        if ( playlist != null
        &&   playlist.isValidIndex( listIndex ) )
        {
            AudioItem item = playlist.getItem( listIndex );

            if ( item != null )
            {
                // The info entry is added only when the item exists; otherwise the header falls
                // back to a generic title.
                menu.setHeaderTitle( item.title );
                menu.add( 6, listIndex, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            if ( ringtoneEnabled && hasTelephony() )
            {
                menu.add( 1, listIndex, 0, R.string.audio_context_menu_ringtone );
            }

            if ( notificationEnabled )
            {
                menu.add( 2, listIndex, 0, R.string.audio_context_menu_notification_sound );
            }

            if ( alarmEnabled )
            {
                menu.add( 3, listIndex, 0, R.string.audio_context_menu_alarm_sound );
            }

            if ( shareEnabled )
            {
                menu.add( 4, listIndex, 0, R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio622019_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the key "material".
        return appChecker.check( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Returning from the system's write settings screen
        if ( requestCode == 50 )
        {
            // Returning from the settings screen continues the ringtone flow only if writing is
            // now allowed and a request is still pending. Otherwise the pending request is
            // dropped.
            if ( canWriteSettings() )
            {
                if ( pendingTrackRequest != -1
                &&   pendingRingtoneType != -1 )
                {
                    requestStoragePermission( pendingTrackRequest, pendingRingtoneType );
                }
            }
            else
            {
                pendingTrackRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick( View view )
    {
        Intent playIntent;

        if ( view == null )
        {
            return;
        }

        switch ( view.getId() )
        {
            // Play hands this playlist to the service and plays its current index, or index 0 when
            // there is no playlist.
            case R.id.play:
                if ( audioService != null )
                {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 0;
                    playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    playIntent.putExtra( "com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0 );
                    playIntent.putExtra( "com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0 );
                    startService( playIntent );
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if ( audioService != null )
                {
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                }
                break;

            case R.id.stop:
                if ( audioService != null )
                {
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                break;

            // When the service plays this playlist, previous and next go to the service. Otherwise
            // only this playlist's current index moves and the rows redraw, without starting
            // playback.
            case R.id.prev:
                if ( isPlayingCurrent() )
                {
                    startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
                }
                else if ( playlist != null )
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
                break;

            case R.id.next:
                if ( isPlayingCurrent() )
                {
                    startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
                }
                else if ( playlist != null )
                {
                    playlist.next( Playlist.AdvanceTrigger.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
                break;

            // Toggles between the two shuffle modes based on the effective mode, which is read
            // from the preferences first.
            case R.id.indicator_shuffle:
                if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                }
                else
                {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
                break;

            case R.id.indicator_repeat:
                // Cycle off -> one track -> all tracks -> off
                switch ( getRepeatMode() )
                {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;

                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem menuItem )
    {
        // An item id of -1 is not a row index, so the item goes to the superclass.
        int itemId = menuItem.getItemId();

        if ( itemId == -1 )
        {
            return super.onContextItemSelected( menuItem );
        }

        int groupId = menuItem.getGroupId();
        AudioItem item;
        Intent svcIntent;

        // Info starts with the progress dialog; preparing dialog 3 reads pendingTrackItem and
        // starts the fetch.
        if ( groupId == 6 )
        {
            // Track info
            if ( playlist != null )
            {
                item = playlist.getItem( itemId );
                if ( item != null )
                {
                    pendingTrackItem = item;
                    showDialog( 3 );
                }
            }
            return true;
        }

        switch ( groupId )
        {
            // Each sound type re-checks its enable flag. It first requires permission to write
            // system settings and then storage access, and both paths share the pending-request
            // fields.
            case 1:
                if ( ringtoneEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        requestStoragePermission( 1, itemId );
                    }
                    else
                    {
                        requestWriteSettingsPermission( 1, itemId );
                    }
                }
                break;

            case 2:
                if ( notificationEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        requestStoragePermission( 2, itemId );
                    }
                    else
                    {
                        requestWriteSettingsPermission( 2, itemId );
                    }
                }
                break;

            case 3:
                if ( alarmEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        requestStoragePermission( 3, itemId );
                    }
                    else
                    {
                        requestWriteSettingsPermission( 3, itemId );
                    }
                }
                break;

            case 4:
                if ( shareEnabled )
                {
                    Intent shareIntent = null;

                    if ( playlist != null )
                    {
                        item = playlist.getItem( itemId );
                        if ( item != null )
                        {
                            // An item with neither title nor uri is shared using the station name
                            // instead.
                            String msg = describeItem( item );

                            if ( msg.length() == 0 )
                            {
                                msg = getString( R.string.listening_to, StationNames.getName( this, fallbackIconId ) );
                            }

                            shareIntent = new Intent( Intent.ACTION_SEND );
                            shareIntent.setType( "text/plain" );
                            shareIntent.putExtra( Intent.EXTRA_TEXT, msg );
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }

                    if ( shareIntent != null )
                    {
                        startActivity( shareIntent );
                    }
                }
                break;

            // Download and play. The PLAY intent carries the index, playlist id, manager prefix,
            // title and a PendingIntent that reloads the saved playlist. It is wrapped in a
            // PendingIntent that the cache service fires when the download finishes. Fresh request
            // codes from RequestCodes keep each PendingIntent distinct.
            case 11:
                // Download now and play when finished
                if ( playlist != null )
                {
                    item = playlist.getItem( itemId );
                    if ( item != null
                    &&   item.isCacheable()
                    &&   !item.trackType.isLiveStream() )
                    {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent( "com.mivorio.dev731714.app796868.audio.action.PLAY",
                                null, this, AudioService.class );

                        playIntent.putExtra( "com.mivorio.dev731714.app796868.extra.TRACK_INDEX", itemId );
                        playIntent.putExtra( "com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0 );
                        if ( currentPlaylist != null )
                        {
                            playIntent.putExtra( "com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", currentPlaylist.id );
                        }
                        playIntent.putExtra( "com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio622019_PlaylistManager.getActionPrefix() );
                        if ( title != null
                        &&   !title.isEmpty() )
                        {
                            playIntent.putExtra( "com.mivorio.dev731714.app796868.extra.TITLE", title );
                        }
                        Intent loadIntent = Audio622019_PlaylistManager.createLoadIntent( this, "Audio622019_playlist.json" );
                        playIntent.putExtra( "com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );
                        PendingIntent autoPlayIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );

                        if ( autoPlayIntent != null )
                        {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same request travels as a DOWNLOAD intent to the
                            // service.
                            if ( audioCacheService != null )
                            {
                                audioCacheService.download( item.uri, false, true, autoPlayIntent );
                            }
                            else
                            {
                                svcIntent = new Intent( "com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class );
                                svcIntent.putExtra( "com.mivorio.dev731714.app796868.extra.FROM_URI", item.uri );
                                svcIntent.putExtra( "com.mivorio.dev731714.app796868.extra.AUTOPLAY", true );
                                svcIntent.putExtra( "com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", autoPlayIntent );
                                startService( svcIntent );
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                break;

            case 12:
                // Download in the background
                if ( playlist != null )
                {
                    item = playlist.getItem( itemId );
                    if ( item != null
                    &&   item.isCacheable()
                    &&   !item.trackType.isLiveStream() )
                    {
                        // Background download without playback: it is queued directly when bound,
                        // or sent as a DOWNLOAD intent with AUTOPLAY false.
                        if ( audioCacheService == null )
                        {
                            svcIntent = new Intent( "com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class );
                            svcIntent.putExtra( "com.mivorio.dev731714.app796868.extra.FROM_URI", item.uri );
                            svcIntent.putExtra( "com.mivorio.dev731714.app796868.extra.AUTOPLAY", false );
                            startService( svcIntent );
                        }
                        else
                        {
                            audioCacheService.queueDownload( item.uri );
                        }
                    }
                }
                break;

            case 13:
                // Cancel download
                if ( playlist != null
                &&   audioCacheService != null )
                {
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    item = playlist.getItem( itemId );
                    if ( item != null )
                    {
                        audioCacheService.cancelDownload( item.uri );
                    }
                }
                break;

            // Both groups play the chosen row.
            case 14:
            case 15:
                playTrack( itemId );
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause
                if ( audioService != null
                &&   playlist != null
                &&   playlist.hasSameId( audioService.getPlaylist() )
                &&   playlist.isCurrent( itemId ) )
                {
                    audioService.playerType = 0;
                    audioService.setAutoResume( false );
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                }
                break;

            case 17:
                // Stop
                if ( audioService != null
                &&   playlist != null
                &&   playlist.hasSameId( audioService.getPlaylist() )
                &&   playlist.isCurrent( itemId ) )
                {
                    audioService.playerType = 0;
                    audioService.setAutoResume( false );
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                break;

            case 18:
                // Restart from the beginning
                if ( audioService != null
                &&   playlist != null )
                {
                    boolean changed = false;

                    // On the current track the player seeks to 0 and the stored position is reset.
                    // For any other track only the stored position is reset, which needs the bound
                    // cache service. The rows redraw only if something changed.
                    if ( playlist.hasSameId( audioService.getPlaylist() )
                    &&   playlist.isCurrent( itemId ) )
                    {
                        audioService.playerType = 0;
                        audioService.setAutoResume( false );
                        audioService.seekTo( 0 );
                        if ( audioCacheService != null )
                        {
                            audioCacheService.setPlaybackPosition( playlist.getUri( itemId ), 0 );
                        }
                        changed = true;
                    }
                    else if ( audioCacheService != null )
                    {
                        audioCacheService.setPlaybackPosition( playlist.getUri( itemId ), 0 );
                        changed = true;
                    }

                    if ( changed )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Remove the downloaded file
                if ( playlist != null )
                {
                    item = playlist.getItem( itemId );
                    if ( item != null )
                    {
                        // Deleting works through the bound service or, failing that, through a
                        // DELETE intent.
                        if ( audioCacheService == null )
                        {
                            svcIntent = new Intent( "com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class );
                            svcIntent.putExtra( "com.mivorio.dev731714.app796868.extra.FROM_URI", item.uri );
                            startService( svcIntent );
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile( item.uri );
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected( menuItem );
        }
        // Every handled group reports the selection as consumed.
        return true;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        boolean restoredShowingTrackInfo;
        Intent intent;
        boolean fromNotification;

        // The order matters: controls and list come first, then state from the bundle, then intent
        // flags, then the playlist load (which may call refreshAdapter and needs recyclerView),
        // and finally ads, rotation and colors.
        super.onCreate( savedInstanceState );
        broadcastManager = LocalBroadcastManager.getInstance( this );
        setToolbarTitle( R.string.Audio622019_activity_title );

        ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
        if ( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );
            // An inflated id of -1 leaves the inflated root with the id from its own layout, which
            // onToolbarSwatchReady later finds as music_controls.
            stub.setInflatedId( -1 );

            if ( stub.inflate() == null )
            {
                stub.setVisibility( View.GONE );
            }
        }

        if ( playButton == null )
        {
            playButton = (ImageButton)findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        ImageButton prevButton = (ImageButton)findViewById( R.id.prev );
        if ( prevButton != null )
        {
            prevButton.setOnClickListener( this );
        }

        ImageButton nextButton = (ImageButton)findViewById( R.id.next );
        if ( nextButton != null )
        {
            nextButton.setOnClickListener( this );
        }

        ImageButton btn = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( btn != null )
        {
            btn.setOnClickListener( this );
        }

        btn = (ImageButton)findViewById( R.id.indicator_repeat );
        if ( btn != null )
        {
            btn.setOnClickListener( this );
        }

        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            restoredShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
            // A fetch that was still running counts as showing info, which shortens the maximum
            // playlist age chosen below.
            if ( pendingTrackItem != null )
            {
                restoredShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null )
            {
                setTitle( statusText );
            }
            progressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else
        {
            restoredShowingTrackInfo = false;
        }

        intent = getIntent();
        if ( intent != null )
        {
            // The auto-play track is read only on a fresh creation, so a recreated screen does not
            // start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra( "AutoPlayTrack", -1 ) : -1;
            fromNotification = intent.getBooleanExtra( "fromNotification", false );
        }
        else
        {
            fromNotification = false;
        }

        // Recreation and launches from the notification never auto-play the first track.
        autoPlayPending = savedInstanceState == null
                       && !fromNotification;

        // Unless the manager is already loading or expanding, an expandable list goes through the
        // manager, while a fixed list is built from resources at once.
        if ( !Audio622019_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio622019_track_types,
                    R.array.Audio622019_track_files );
            if ( playlistExpandable )
            {
                needRefreshAction = true;
                // The load accepts a saved playlist up to 86400000 ms (one day) old, or passes 0
                // while track info is shown or pending.
                startPlaylistLoad( !showingTrackInfo && !restoredShowingTrackInfo ? 86400000L : 0L );
            }
            else
            {
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander( this );

                exp.templateName = "Audio622019/playlist_55";
                exp = exp.fromResources( this, R.array.Audio622019_track_files,
                    R.array.Audio622019_track_titles,
                    R.array.Audio622019_track_descriptions,
                    R.array.Audio622019_track_types );

                exp.source = Playlist.Source.AUTOMATIC;
                exp.shuffleMode = getShuffleMode();
                exp.repeatMode = getRepeatMode();
                exp.activityClassName = getClass().getName();

                playlist = exp.build();
                refreshAdapter();
            }
        }
        else
        {
            // While the manager is already busy, a fresh creation still decides whether the
            // playlist is expandable, whereas a recreated screen keeps the value from the bundle.
            // The spinner is shown if an expansion is under way.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio622019_track_types,
                        R.array.Audio622019_track_files );
                needRefreshAction = playlistExpandable;
            }

            if ( Audio622019_PlaylistManager.isExpanding( this ) )
            {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.setupAds( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

        Display disp = ((WindowManager)getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        if ( disp != null )
        {
            rotation = disp.getRotation();
        }

        // -1 derives the accent from the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColors( -1 );
    }

    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog;

        switch ( id )
        {
            // Dialog 2 shows track info. Both OK and cancel clear showingTrackInfo, so the dialog
            // is not reopened after recreation.
            case 2:
                {
                    // Track info
                    trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

                    dialog = new AlertDialog.Builder( this )
                            .setTitle( R.string.track_info_dialog_title ).setView( trackInfoView )
                            .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick( DialogInterface dlg, int which )
                                {
                                    showingTrackInfo = false;
                                }
                            } )
                            .setOnCancelListener( new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel( DialogInterface dlg )
                                {
                                    showingTrackInfo = false;
                                }
                            } )
                            .create();
                }
                break;

            case 3:
                {
                    // Progress while the track info is fetched
                    ProgressDialog progressDialog = new ProgressDialog( this );

                    dialog = progressDialog;
                    progressDialog.setMessage( getString( R.string.getting_track_info ) );
                    progressDialog.setIndeterminate( true );
                    progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel( DialogInterface dlg )
                        {
                            // A cancel cancels the fetch and removes the dialog, so the next
                            // showDialog(3) builds it fresh and onPrepareDialog starts a new
                            // fetch. Nothing happens when no fetch is recorded.
                            if ( metadataTask != null )
                            {
                                metadataTask.cancel( true );
                                metadataTask = null;
                                pendingTrackItem = null;
                                removeDialog( 3 );
                            }
                        }
                    } );
                }
                break;

            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // The share action is pinned to the toolbar with its icon when visible, and removed
        // otherwise.
        if ( shareVisible )
        {
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareItem != null )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        // The refresh action stays only when needed; a spinner requested before the menu existed
        // is shown now.
        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( progressWhenReady )
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, true );
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.setupAds( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
    }

    @Override
    public void onDestroy()
    {
        // Cancels any fetch, drops the service reference and stops blinking before the activity is
        // torn down.
        if ( metadataTask != null )
        {
            metadataTask.cancel( true );
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // done means the item was consumed here; false hands it to the superclass and returns its
        // result.
        boolean done = true;

        switch ( item.getItemId() )
        {
            case R.id.goto_current_track:
                // This item only shows the no_current_track message.
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                break;

            case R.id.refresh:
                // The scroll position is saved first so it can be restored after the expanded
                // playlist replaces the list.
                saveScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // The repeat submenu entries act only when a playlist exists; otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    break;
                }
                done = false;
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    break;
                }
                done = false;
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    break;
                }
                done = false;
                break;

            case R.id.share:
                {
                    String msg = "";

                    // The service's now-playing text is preferred when it is prepared, and the uri
                    // of a remote current item is appended after a space, outside the listening_to
                    // string. Without a prepared service the current playlist item is described,
                    // and if everything is empty the station name is used.
                    if ( audioService != null
                    &&   audioService.isPrepared() )
                    {
                        String title = audioService.getNowPlayingText();

                        if ( title != null
                        &&   title.length() > 0
                        &&   !title.equals( getString( R.string.no_track ) ) )
                        {
                            msg = getString( R.string.listening_to, title );
                        }

                        AudioItem current = audioService.getCurrentItem();

                        if ( current != null
                        &&   current.isRemote() )
                        {
                            if ( msg.length() > 0 )
                            {
                                msg += " ";
                            }
                            msg += current.uri;
                        }
                    }
                    else if ( playlist != null
                         &&   playlist.getCurrentIndex() != -1 )
                    {
                        msg = describeItem( playlist.getCurrentItem() );
                    }

                    if ( msg.length() == 0 )
                    {
                        msg = getString( R.string.listening_to, StationNames.getName( this, fallbackIconId ) );
                    }

                    Intent shareIntent = new Intent( Intent.ACTION_SEND );
                    shareIntent.setType( "text/plain" );
                    shareIntent.putExtra( Intent.EXTRA_TEXT, msg );
                    startActivity( shareIntent );
                }
                break;

            case R.id.shuffle_mode_off:
                // Both shuffle entries change the mode and still pass the item to the superclass,
                // whose result is returned.
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                done = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                done = false;
                break;

            case R.id.stop:
                if ( audioService != null )
                {
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                break;

            default:
                done = false;
                break;
        }
        return done ? done : super.onOptionsItemSelected( item );
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position and player state are saved whenever the screen leaves the
        // foreground.
        saveScroll();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        TextView textView;
        int visibility;

        switch ( id )
        {
            case 2:
                // The fields are filled only while the dialog is meant to be showing. Each
                // section's heading, separator line and text share one visibility, and the text is
                // set only when visible.
                if ( showingTrackInfo )
                {
                    if ( trackInfoView != null )
                    {
                        boolean visible;

                        textView = (TextView)trackInfoView.findViewById( R.id.title_text );
                        if ( textView != null )
                        {
                            // An empty title falls back to the track_has_no_title string.
                            String desiredTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                    : getString( R.string.track_has_no_title );
                            textView.setText( desiredTitle );
                        }

                        visible = trackInfoArtist != null
                               && trackInfoArtist.length() > 0;
                        visibility = visible ? View.VISIBLE : View.GONE;

                        View heading = trackInfoView.findViewById( R.id.artist_heading );
                        View line = trackInfoView.findViewById( R.id.artist_line );
                        textView = (TextView)trackInfoView.findViewById( R.id.artist_text );

                        if ( heading != null )
                        {
                            heading.setVisibility( visibility );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( visibility );
                        }
                        if ( textView != null )
                        {
                            if ( visible )
                            {
                                textView.setText( trackInfoArtist );
                            }
                            textView.setVisibility( visibility );
                        }

                        visible = trackInfoAlbum != null
                               && trackInfoAlbum.length() > 0;
                        visibility = visible ? View.VISIBLE : View.GONE;

                        heading = trackInfoView.findViewById( R.id.album_heading );
                        line = trackInfoView.findViewById( R.id.album_line );
                        textView = (TextView)trackInfoView.findViewById( R.id.album_text );

                        if ( heading != null )
                        {
                            heading.setVisibility( visibility );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( visibility );
                        }
                        if ( textView != null )
                        {
                            if ( visible )
                            {
                                textView.setText( trackInfoAlbum );
                            }
                            textView.setVisibility( visibility );
                        }

                        visible = trackInfoYear != null
                               && trackInfoYear.length() > 0;
                        visibility = visible ? View.VISIBLE : View.GONE;

                        heading = trackInfoView.findViewById( R.id.year_heading );
                        line = trackInfoView.findViewById( R.id.year_line );
                        textView = (TextView)trackInfoView.findViewById( R.id.year_text );

                        if ( heading != null )
                        {
                            heading.setVisibility( visibility );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( visibility );
                        }
                        if ( textView != null )
                        {
                            if ( visible )
                            {
                                textView.setText( trackInfoYear );
                            }
                            textView.setVisibility( visibility );
                        }

                        visible = trackInfoShoutcast != null
                               && trackInfoShoutcast.length() > 0;
                        visibility = visible ? View.VISIBLE : View.GONE;

                        heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                        line = trackInfoView.findViewById( R.id.shoutcast_line );
                        textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );

                        if ( heading != null )
                        {
                            heading.setVisibility( visibility );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( visibility );
                        }
                        if ( textView != null )
                        {
                            if ( visible )
                            {
                                textView.setText( trackInfoShoutcast );
                            }
                            textView.setVisibility( visibility );
                        }

                        visible = trackInfoDescription != null
                               && trackInfoDescription.length() > 0;
                        visibility = visible ? View.VISIBLE : View.GONE;

                        heading = trackInfoView.findViewById( R.id.description_heading );
                        line = trackInfoView.findViewById( R.id.description_line );
                        textView = (TextView)trackInfoView.findViewById( R.id.description_text );

                        if ( heading != null )
                        {
                            heading.setVisibility( visibility );
                        }
                        if ( line != null )
                        {
                            line.setVisibility( visibility );
                        }
                        if ( textView != null )
                        {
                            if ( visible )
                            {
                                textView.setText( trackInfoDescription );
                                textView.setVisibility( visibility );

                                // Restore the scroll position of the dialog
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );

                                if ( scrollView != null )
                                {
                                    scrollView.post( new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo( 0, trackInfoScrollY );
                                        }
                                    } );
                                }
                            }
                            else
                            {
                                textView.setVisibility( visibility );
                            }
                        }
                    }
                }
                break;

            case 3:
                {
                    // Start fetching the track info for the pending item
                    AudioItem item = pendingTrackItem;

                    if ( item != null )
                    {
                        // A live stream is fetched with ShoutcastInfoTask, unless its uri is the one
                        // recorded in lastBadHtml. In that case empty info is shown without a
                        // fetch.
                        if ( item.trackType.isLiveStream() )
                        {
                            if ( isNewHtml( item.uri ) )
                            {
                                pendingTrackItem = item;
                                ShoutcastInfoTask streamTask = new ShoutcastInfoTask( new Audio622019TrackLoadListener( this, item ) );
                                metadataTask = streamTask;
                                streamTask.execute( new String[] { item.uri } );
                                return;
                            }
                            showTrackInfo( item, StreamMetadata.empty() );
                            return;
                        }

                        // For files, an asset is read from the APK's assets and anything else is
                        // fetched by uri. Both report to an Audio622019TrackInfoListener for this
                        // item.
                        pendingTrackItem = item;
                        Audio622019TrackInfoListener postListener = new Audio622019TrackInfoListener( this, item );

                        if ( item.isAsset() )
                        {
                            AssetInfoTask assetTask = new AssetInfoTask( postListener );
                            metadataTask = assetTask;
                            try
                            {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                // A non-empty playlist folder prefixes the asset path; for
                                // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                if ( folder != null
                                &&   !"".equals( folder ) )
                                {
                                    uri = folder + "/" + uri;
                                }
                                assetTask.execute( getAssets().openFd( uri ) );
                                return;
                            }
                            catch ( IOException e )
                            {
                                // If the asset cannot be opened, the fetch state is cleared and a
                                // task is posted to show the info that is available.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if ( handler != null )
                                {
                                    handler.post( new Audio622019ShowInfoTask( this, item ) );
                                }
                                return;
                            }
                        }

                        StreamInfoTask remoteTask = new StreamInfoTask( postListener );
                        metadataTask = remoteTask;
                        remoteTask.execute( new String[] { item.uri } );
                        return;
                    }

                    // With no pending item, a posted task shows the unable-to-get-info message
                    // instead.
                    if ( handler != null )
                    {
                        handler.post( new Audio622019UnableToastTask( this ) );
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem item;
        SubMenu submenu;

        item = menu.findItem( R.id.shuffle_mode );
        if ( item != null )
        {
            submenu = item.getSubMenu();
            if ( submenu != null )
            {
                // Checks the shuffle submenu entry that matches the effective mode.
                item = submenu.findItem( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on );

                if ( item != null )
                {
                    item.setChecked( true );
                }
            }
        }

        item = menu.findItem( R.id.repeat_mode );
        if ( item != null )
        {
            submenu = item.getSubMenu();
            if ( submenu != null )
            {
                Playlist.RepeatMode repeat = getRepeatMode();
                int menuId = R.id.repeat_mode_off;

                // ONE_TRACK and ALL_TRACKS pick their entries; any other mode checks the off
                // entry.
                switch ( repeat )
                {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = submenu.findItem( menuId );

                if ( item != null )
                {
                    item.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        // Request codes 1 to 3 are the request types from requestStoragePermission. A grant sets
        // the matching sound for the track index stored in pendingRingtoneType. A denial or an
        // empty result array does nothing.
        switch ( requestCode )
        {
            case 1:
                if ( grantResults.length > 0
                &&   grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtone( pendingRingtoneType, RingtoneManager.TYPE_RINGTONE );
                }
                break;

            case 2:
                if ( grantResults.length > 0
                &&   grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtone( pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;

            case 3:
                if ( grantResults.length > 0
                &&   grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtone( pendingRingtoneType, RingtoneManager.TYPE_ALARM );
                }
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        // The pending request ends here whatever the result.
        pendingTrackRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Returning to an expandable playlist refreshes it according to the manager's status.
        // EXPANDED expands again, SAVED reloads a saved copy up to one day old, and any other
        // status leaves it alone.
        if ( playlistExpandable )
        {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio622019_PlaylistManager.getStatus( this );
            if ( playlistStatus == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
                return;
            }
            if ( playlistStatus == PlaylistStatus.SAVED )
            {
                startPlaylistLoad( 86400000L );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle state )
    {
        super.onRestoreInstanceState( state );
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle state )
    {
        super.onSaveInstanceState( state );

        // The keys mirror those read in onCreate. The dialog scroll offset is written only while
        // the dialog shows and its scroll view is found; otherwise onCreate reads the default 0.
        if ( pendingTrackItem != null )
        {
            state.putParcelable( "GettingTrackInfo", pendingTrackItem );
        }
        state.putString( "LastBad7Html", lastBadHtml );
        state.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if ( showingTrackInfo )
        {
            if ( trackInfoView != null )
            {
                View v = trackInfoView.findViewById( R.id.scrollview );

                if ( v != null )
                {
                    trackInfoScrollY = v.getScrollY();
                    state.putInt( "TrackInfoScrollY", trackInfoScrollY );
                }
            }
        }
        state.putString( "TrackInfoTitle", trackInfoTitle );
        state.putString( "TrackInfoAlbum", trackInfoAlbum );
        state.putString( "TrackInfoArtist", trackInfoArtist );
        state.putString( "TrackInfoYear", trackInfoYear );
        state.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        state.putString( "TrackInfoDescription", trackInfoDescription );
        state.putBoolean( "StartProgressWhenActionReady", progressWhenReady );
        state.putBoolean( "NeedRefreshAction", needRefreshAction );
        state.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        state.putString( "StatusText", statusText );
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The playback mode preference is reread on every start.
        streamType = PodcastPreferences.getPlaybackMode( this );

        // Binding uses the START action, so the service can be created on demand; the flags
        // prevent a second bind while one is pending or active.
        if ( !serviceBound
        &&   !bindRequested )
        {
            bindRequested = true;

            Intent playIntent = new Intent( "com.mivorio.dev731714.app796868.audio.action.START", null, this,
                    AudioService.class );
            playIntent.putExtra( "com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0 );
            bindService( playIntent, playerConnection, Context.BIND_AUTO_CREATE );
        }

        // Listen for the audio service's state changes

        if ( audioServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED" );
            filter.addAction( "com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.mivorio.dev731714.app796868.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                broadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }

        // Listen for set ringtone results

        if ( setRingtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.mivorio.dev731714.app796868.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
            {
                broadcastManager.registerReceiver( setRingtoneReceiver, filter );
            }
        }

        // Listen for the playlist manager's results

        if ( playlistManagerReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev731714.app796868.Audio622019.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.mivorio.dev731714.app796868.Audio622019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.mivorio.dev731714.app796868.Audio622019.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.mivorio.dev731714.app796868.Audio622019.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.mivorio.dev731714.app796868.Audio622019.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
            {
                broadcastManager.registerReceiver( playlistManagerReceiver, filter );
            }
        }

        // Bind to the cache service and listen for its changes

        if ( !cacheBound )
        {
            // The result of bindService is kept, so onStop unbinds only a connection that was
            // actually requested.
            cacheBound = bindService( new Intent( "com.mivorio.dev731714.app796868.AudioCache.action.START", null, this,
                    AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        }

        if ( audioCacheServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE" );
            filter.addAction( "com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED" );
            filter.addAction( "com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED" );
            filter.addAction( "com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver( audioCacheServiceReceiver, filter );
        }

        // Before the connection arrives this shows the idle state; the connection callback
        // refreshes the controls again.
        updateControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved before the screen stops, unless the manager is already
        // saving or expanding.
        if ( playlistExpandable
        &&   !Audio622019_PlaylistManager.isSavingOrExpanding( this ) )
        {
            savePlaylist();
        }

        if ( cacheTask != null )
        {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        // The player connection is unbound even if only a bind request is outstanding, and both
        // flags reset so the next onStart binds again.
        if ( serviceBound
        ||   bindRequested )
        {
            unbindService( playerConnection );
            serviceBound = false;
            bindRequested = false;
        }

        if ( audioServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        if ( cacheBound )
        {
            unbindService( cacheConnection );
            cacheBound = false;
        }

        if ( audioCacheServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioCacheServiceReceiver );
            audioCacheServiceReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again; the spinner request
        // is cleared.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady( int swatch, int accent )
    {
        // A swatch of -1 leaves the controls background unchanged; the accent is still applied,
        // where -1 means derive it from the theme.
        if ( swatch != -1 )
        {
            toolbarColor = swatch;

            LinearLayout controls = (LinearLayout)findViewById( R.id.music_controls );
            if ( controls != null )
            {
                controls.setBackgroundColor( toolbarColor );
            }
        }

        applyThemeColors( accent );
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if ( "com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            // For LOADED and EXPANDED, whether the service receives the playlist is decided before
            // the field is replaced. It is refused when there is no service or the service holds a
            // playlist whose id differs from the screen's previous playlist, so a service busy
            // elsewhere is not taken over.
            boolean assignToService = true;

            if ( "com.mivorio.dev731714.app796868.Audio622019.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                if ( audioService == null
                ||   audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId( playlist ) )
                {
                    assignToService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio622019_PlaylistManager.getCurrentPlaylist();

                if ( newPlaylist != null )
                {
                    // The manager's playlist replaces this one and takes the shuffle and repeat
                    // modes from getRepeatMode and getShuffleMode, then is synced with the service
                    // and shown.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist( playlist );
                    refreshAdapter();
                    updateModeIcons();
                    // A freshly loaded playlist is saved again right away.
                    savePlaylist();

                    if ( assignToService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 0;
                    }

                    isControlRefreshEnabled();
                    updateControls();
                    isSeekBarLoggingEnabled();
                    if ( audioService != null
                    &&   isPlayingCurrent()
                    &&   audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                    {
                        startBlinking();
                    }
                    isCacheRefreshEnabled();
                }
                return;
            }

            if ( "com.mivorio.dev731714.app796868.Audio622019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // A playlist that could not be loaded is rebuilt from resources.
                expandPlaylist();
                return;
            }

            if ( "com.mivorio.dev731714.app796868.Audio622019.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                if ( audioService == null
                ||   audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId( playlist ) )
                {
                    assignToService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio622019_PlaylistManager.getCurrentPlaylist();

                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist( playlist );
                    refreshAdapter();
                    updateModeIcons();

                    if ( assignToService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 0;
                    }
                    isCacheRefreshEnabled();
                }
                // The spinner is hidden even when the manager provided no playlist.
                hideRefreshSpinner();
                return;
            }

            // Only ERROR broadcasts act here. Its status string is mapped with valueOf, and only
            // ERROR_EXPANDING hides the spinner.
            if ( !"com.mivorio.dev731714.app796868.Audio622019.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
            &&   "com.mivorio.dev731714.app796868.Audio622019.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                String statusStr = intent.getStringExtra( "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS" );

                if ( statusStr != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf( statusStr );
                    switch ( status )
                    {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            isCacheRefreshEnabled();

            // A loaded cache file's records are checked against the files on disk; any other
            // change redraws the rows' cache state.
            if ( "com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals( intent.getAction() ) )
            {
                // A loaded cache file has its records checked against the files on disk; any other
                // cache change only redraws the rows.
                startCacheSync();
            }
            else if ( recyclerView != null
            &&        recyclerView.getAdapter() != null )
            {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts a new CacheRefreshTask; one still running is cancelled first.
     */
    private void startCacheSync()
    {
        // A running pass is cancelled before the new one starts, so at most one pass is tracked in
        // cacheTask.
        if ( cacheTask != null )
        {
            cacheTask.cancel( true );
        }
        cacheTask = new CacheRefreshTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Handles messages from {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this playlist, which also covers an
            // unbound service.
            if ( !isPlayingCurrent() )
            {
                return;
            }

            if ( "com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals( action ) )
            {
                String stateStr = intent.getStringExtra( "com.mivorio.dev731714.app796868.extra.STATE" );
                intent.getIntExtra( "com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0 );

                // Preparing shows the new title and the pause button with progress at zero.
                // Stopped resets the seek bar and clears the title unless it reads no_track.
                // Playing runs a full updateControls, which restarts the progress loop. Paused
                // starts blinking.
                switch ( AudioService.PlaybackState.valueOf( stateStr ) )
                {
                    case Preparing:
                        if ( audioService != null )
                        {
                            setTitle( audioService.getNowPlayingText() );
                        }
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons( false );
                        stopBlinking();

                        if ( statusText != null
                        &&   !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            setTitle( "" );
                        }
                        break;

                    case Playing:
                        isControlRefreshEnabled();
                        updateControls();
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons( false );
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The rows redraw after every state change so they show which track plays.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ( "com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals( action ) )
            {
                if ( seekBar != null )
                {
                    // A broadcast without a position moves the bar to 0.
                    int seekPos = intent.getIntExtra( "com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0 );

                    seekBar.setProgress( seekPos );
                    setCurrentTime( formatTime( seekPos ) );
                    return;
                }
                isSeekBarLoggingEnabled();
                return;
            }

            if ( "com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                isNowPlayingLoggingEnabled();
                String text = intent.getStringExtra( "com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT" );

                // An empty or missing now-playing text shows the no_track string.
                if ( text == null
                ||   text.length() == 0 )
                {
                    text = getString( R.string.no_track );
                }
                else if ( audioService != null
                     &&   audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                     &&   statusText != null
                     &&   !statusText.equals( getString( R.string.no_track ) ) )
                {
                    // While stopped, clear the text unless "no track" is showing
                    text = "";
                }
                setTitle( text );
                return;
            }

            // Only ERROR broadcasts reach the body; their message, if present, replaces the title.
            if ( !"com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals( action )
            &&   "com.mivorio.dev731714.app796868.broadcast.ERROR".equals( action ) )
            {
                String msg = intent.getStringExtra( "com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE" );

                if ( msg != null )
                {
                    setTitle( msg );
                }
            }
        }
    }

    /**
     * Brings the cache state of every playlist item up to date and refreshes
     * the list when anything changed.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; the task reads the playlist and both service
         * references through it.
         */
        Audio622019      activity;

        @Override
        protected Object doInBackground( Object[] params )
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ( currentPlaylist != null
            &&   activity.audioCacheService != null )
            {
                // The cache and downloader settings are read once per pass and apply to every
                // track.
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isDownloaderEnabled();

                AudioService playerService = activity.audioService;
                if ( playerService != null )
                {
                    boolean playingCurrent = currentPlaylist.hasSameId( playerService.getPlaylist() );
                    // When the service plays another playlist, the empty item stands in as the
                    // current item, so no track matches it.
                    AudioItem currentItem = playingCurrent ? playerService.getCurrentItem() : AudioItem.empty();
                    int tracks = currentPlaylist.size();

                    for ( int idx = 0 ; idx < tracks && !isCancelled() ; idx++ )
                    {
                        AudioItem track = currentPlaylist.getItem( idx );

                        if ( track == null )
                        {
                            continue;
                        }

                        String uri = track.uri;
                        boolean isCurrentTrack = track.isSameTrack( currentItem );

                        if ( activity.audioCacheService.containsItem( uri ) )
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem( uri );

                            // A record flagged as downloaded whose file is missing, or whose cache
                            // is disabled, is marked incomplete. A record in the DOWNLOADED state
                            // without the flag is completed if its file exists and reset to NONE
                            // otherwise.
                            if ( cacheItem.downloaded )
                            {
                                if ( !( cacheAvailable && activity.isCachedFilePresent( cacheItem.fileName ) ) )
                                {
                                    activity.audioCacheService.setCompleted( uri, false );
                                    changed = true;
                                }
                            }
                            else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                            {
                                if ( cacheAvailable && activity.isCachedFilePresent( cacheItem.fileName ) )
                                {
                                    activity.audioCacheService.setCompleted( uri, true );
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus( uri, CacheItem.CacheState.NONE );
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued downloads are started again when the downloader is on, but
                            // only for cacheable tracks that are not live streams.
                            if ( downloadAllowed
                            &&   cacheState == CacheItem.CacheState.QUEUED )
                            {
                                if ( track.isCacheable()
                                &&   !track.trackType.isLiveStream() )
                                {
                                    activity.audioCacheService.queueDownload( track.uri );
                                }
                            }
                            else if ( ( cacheState == CacheItem.CacheState.PLAYING
                                   ||   cacheState == CacheItem.CacheState.STREAMING )
                                 &&   ( !playingCurrent
                                   ||   !isCurrentTrack ) )
                            {
                                activity.audioCacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
                                changed = true;
                            }
                        }

                        if ( playingCurrent
                        &&   isCurrentTrack )
                        {
                            // Always refresh the status on the current track
                            CacheItem.CacheState newState;

                            // The current track's state follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. In any other state the track is
                            // skipped without a change.
                            if ( playerService.isPlaying() )
                            {
                                newState = playerService.isStreaming() ? CacheItem.CacheState.STREAMING
                                                                               : CacheItem.CacheState.PLAYING;
                            }
                            else if ( playerService.isPaused() )
                            {
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            else
                            {
                                continue;
                            }
                            activity.audioCacheService.setStatus( uri, newState );
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a service, only the downloaded flag and state are reconciled with
                    // the files on disk; play states are left as they are.
                    int tracks = currentPlaylist.size();

                    for ( int idx = 0 ; idx < tracks && !isCancelled() ; idx++ )
                    {
                        AudioItem track = currentPlaylist.getItem( idx );

                        if ( track == null )
                        {
                            continue;
                        }

                        String uri = track.uri;

                        if ( activity.audioCacheService.containsItem( uri ) )
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem( uri );

                            if ( cacheItem.downloaded )
                            {
                                if ( cacheAvailable && activity.isCachedFilePresent( cacheItem.fileName ) )
                                {
                                    continue;
                                }
                                activity.audioCacheService.setCompleted( uri, false );
                            }
                            else
                            {
                                if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
                                {
                                    continue;
                                }
                                if ( cacheAvailable && activity.isCachedFilePresent( cacheItem.fileName ) )
                                {
                                    activity.audioCacheService.setCompleted( uri, true );
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus( uri, CacheItem.CacheState.NONE );
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if ( activity.playlist != null )
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute( Object result )
        {
            Boolean changed = (Boolean)result;

            // The list redraws only for a pass that finished uncancelled and changed at least one
            // record.
            if ( !isCancelled()
            &&   changed
            &&   activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
