/*
 * Screen that lists the tracks of one playlist, drives a bound playback service and a bound
 * download-cache service, and mirrors their state in playback controls, a seek bar and the list
 * rows. The playlist is either built in memory from resource arrays or requested from
 * Audio622006_PlaylistManager, whose load and expand results come back as local broadcasts and
 * replace the playlist field. onStart binds both services and registers four receivers; onStop
 * saves the playlist, cancels the cache sync and undoes every binding and registration, so the
 * receivers only run between those calls. Row menu actions set ringtones after permission checks,
 * fetch track info into a dialog, and control downloads and playback per row.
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
import android.content.res.Resources;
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

public class Audio622006
	extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Receives the cache service's local broadcasts for the four actions registered in onStart; an
     * instance exists only between onStart and onStop, while audioCacheServiceReceiver is
     * non-null.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A loaded cache file's records are checked against the files on disk; any other
            // change redraws the rows' cache state.
            if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction()))
                startCacheSync();
            else if (playlistView != null && playlistView.getAdapter() != null)
                playlistView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Non-null only while registered: onStart registers when it is null and onStop unregisters and
     * clears it, so one instance is never registered twice.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync()
    {
        // Cancelling first keeps at most one sync pass working on the cache records; the old pass
        // stops at its next isCancelled check, so record changes it already made remain.
        if (metadataTask != null)
            metadataTask.cancel(true);
        metadataTask = new CacheSyncTask();
        // activity must be set before execute because doInBackground reads the playlist and both
        // services through it as soon as it runs.
        metadataTask.activity = this;
        metadataTask.execute();
    }

    /**
     * Receives the playback service's local broadcasts for state, position, now-playing text,
     * track and error; it is registered in onStart and removed in onStop.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped entirely, so the controls on this
            // screen only follow playback of this screen's playlist.
            if (!isPlayingThisPlaylist())
                return;

            // Update the view directly
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                // A missing or unknown state name makes valueOf throw, so the STATE extra must
                // hold a PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(stateText))
                {
                    // A new track is starting: its title comes from the service, the pause button
                    // is shown, any paused blink ends and the seek bar and elapsed time go back to
                    // zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // seekBar is nulled by onStop, so it is looked up again here before being
                        // reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // The title is blanked only when it shows a track; the no_track text is
                        // left in place. For example a shown title "Song" becomes empty, while
                        // no_track stays as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        {
                            // refreshPlayerState reloads duration, position and title from the
                            // service and schedules the one-second progressUpdater loop.
                            refreshPlayerState();
                            updatePlayButtons(true);
                            stopBlinking();
                        }
                        break;
                    case Paused:
                        // Pause shows the play button and starts blinking the elapsed time; the
                        // Playing, Preparing and Stopped cases end the blink through stopBlinking.
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Update the icon state
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                // Rows are redrawn after every state change so their per-track play state follows
                // the service.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar's maximum is the service duration set in refreshPlayerState, so the
                // position extra is used as progress directly; a missing extra resets it to 0.
                if (seekBar != null)
                {
                    int currentPosition = intent.getIntExtra(
                        "com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra(
                    "com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");

                // Empty or missing text falls back to no_track. Non-empty text is replaced by a
                // blank when the service is stopped and a track title is already showing, so a
                // stopped player does not put up a new title; e.g. state Stopped with "Song" shown
                // gives "".
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action))
            {
                // We don't need this
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra(
                    "com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                // Only a present message replaces the title; an error broadcast without one leaves
                // the title as it was.
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }

    }

    /**
     * Registered in onStart for the two result actions named after SetRingtoneService; both
     * branches leave the screen unchanged.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;

            action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // nothing to do
            }
            else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action))
            {
                // nothing to do
            }
        }
    }

    /**
     * Takes the playlist manager's results. A loaded or expanded playlist is read from the
     * manager's static current playlist rather than from the intent, then the saved modes are
     * applied, the service is synchronised and the list is redrawn.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String status;

            if ("com.mivorio.dev731714.app796868.Audio622006.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced, while the field still holds the old
                // playlist; a service with no playlist counts as playing this one, so it is handed
                // the new list below.
                boolean playingThisPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));

                // Modes are read before the swap so the new playlist takes the saved user choice
                // rather than the modes it was loaded with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio622006_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track index and playback state into the new
                    // playlist before the view shows it; the service takes the list when it has
                    // none or the ids match.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writing the loaded list back stores the modes just applied;
                    // savePlaylistToCache also makes it the manager's current playlist.
                    savePlaylistToCache();

                    // The service is handed the new object with player type 0 when it had no
                    // playlist or one with this id, as worked out before the swap.
                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlayerState();
                    // A paused player keeps its blinking time after the reload, because
                    // refreshPlayerState above does not start the blink itself.
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev731714.app796868.Audio622006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When loading fails, the playlist is rebuilt from the resource arrays through
                // expandPlaylist, which also shows the refresh progress.
                expandPlaylist();
            }
            else if ("com.mivorio.dev731714.app796868.Audio622006.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as PLAYLIST_LOADED except that no save is started here, since
                // expandPlaylist already asked the manager to save after expanding.
                boolean playingThisPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio622006_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The refresh progress is hidden even when the manager had no playlist, so the
                // indicator does not stay up after an expand ends.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev731714.app796868.Audio622006.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.mivorio.dev731714.app796868.Audio622006.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus constant name; valueOf throws for any
                // other non-null value.
                status = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus s = PlaylistStatus.valueOf(status);

                    switch (s)
                    {
                        // Only a failed expand ends the refresh progress; other errors leave the
                        // indicator as it is.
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
     * Background pass that reconciles the cache service's records for this playlist's tracks with
     * the files on disk and with the player's current track. It returns whether any record
     * changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask
        extends AsyncTask<Object, Object, Object>
    {
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Set by any record change; onPostExecute uses it to decide whether the rows are
            // redrawn.
            boolean changed = false;
            // Activity fields are read from the background thread; a playlist swap during the pass
            // leaves this loop working on the list it captured here.
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // With caching disabled no file check can succeed, so every downloaded record in
                // the playlist is marked not completed.
                boolean manageCache = CacheSettings.isCacheEnabled();
                boolean cacheDownloads = CacheSettings.isDownloaderEnabled();

                // Get the current item and playing status.
                AudioService playerService = activity.audioService;
                if (playerService != null)
                {
                    // Decides whether any row can be the player's current track; when the service
                    // plays another playlist, every PLAYING or STREAMING record here is stopped.
                    boolean playingThisPlaylist = currentPlaylist.hasSameId(playerService.getPlaylist());
                    // When the service plays another playlist, an empty item is what each track is
                    // compared with.
                    AudioItem currentItem = playingThisPlaylist ? playerService.getCurrentItem() :
                        AudioItem.empty();
                    int count = currentPlaylist.size();
                    // Checking isCancelled on each iteration lets startCacheSync and onStop end
                    // the pass between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        // Null entries are skipped; the track's uri is the key of its cache
                        // record.
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track == null)
                            continue;

                        String key = track.uri;
                        boolean thisTrack = track.isSameTrack(currentItem);
                        if (activity.audioCacheService.containsItem(key))
                        {
                            CacheItem ci = activity.audioCacheService.getCacheItem(key);

                            // A record marked downloaded whose file is missing, or whose file name
                            // is empty, is marked not completed.
                            if (ci.downloaded)
                            {
                                boolean fileExists = manageCache && activity.audioCacheService != null &&
                                    ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService
                                        .getFilePath(ci.fileName)).exists();

                                if (!fileExists)
                                {
                                    // The file doesn't exist.  We can reset the status
                                    activity.audioCacheService.setCompleted(key, false);
                                    changed = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = manageCache && activity.audioCacheService != null &&
                                    ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService
                                        .getFilePath(ci.fileName)).exists();

                                if (fileExists)
                                    // It's OK to change the state to completed
                                    activity.audioCacheService.setCompleted(key, true);
                                else
                                    // reset the state
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            // If anything is queued, download it if possible
                            CacheItem.CacheState state = ci.state;

                            // Queued tracks are handed to the downloader only when downloads are
                            // enabled and the track is cacheable and not a live stream; other
                            // queued tracks stay queued.
                            if (cacheDownloads && state == CacheItem.CacheState.QUEUED)
                            {
                                if (track.isCacheable() && !track.trackType.isLiveStream())
                                    // OK to queue the track
                                    activity.audioCacheService.queueDownload(track.uri);
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // Anything but the current track of this playlist is stopped
                                if (!playingThisPlaylist || !thisTrack)
                                {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Every track except the player's current one in this playlist ends its
                        // turn here; for that one a playing or paused service sets the record's
                        // state, and any other player state leaves it unchanged.
                        if (!playingThisPlaylist || !thisTrack)
                            continue;

                        // This is the current track.  Update its status
                        // to be playing, streaming, or paused, as appropriate.
                        if (playerService.isPlaying())
                        {
                            // Playing
                            if (playerService.isStreaming())
                                activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                            else
                                activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                            changed = true;
                        }
                        else if (playerService.isPaused())
                        {
                            // paused
                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // No service, so there's no current track, all playback stopped, etc.
                    // Just check files.
                    int count = currentPlaylist.size();
                    // Same file checks as the branch above, without queue handling or play marks,
                    // since there is no player state to compare with.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track == null)
                           continue;

                        String key = track.uri;
                        if (activity.audioCacheService.containsItem(key))
                        {
                            CacheItem ci = activity.audioCacheService.getCacheItem(key);

                            if (ci.downloaded)
                            {
                                boolean fileExists = manageCache && activity.audioCacheService != null &&
                                    ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService
                                        .getFilePath(ci.fileName)).exists();

                                if (!fileExists)
                                {
                                    // The file doesn't exist.  We can reset the status
                                    activity.audioCacheService.setCompleted(key, false);
                                    changed = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = manageCache && activity.audioCacheService != null &&
                                    ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService
                                        .getFilePath(ci.fileName)).exists();

                                if (fileExists)
                                    // It's OK to change the state to completed
                                    activity.audioCacheService.setCompleted(key, true);
                                else
                                    // reset the state
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                        }
                    }
                }
            }

            // The boolean is boxed into the Object result that onPostExecute casts back to
            // Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
            // nothing to do
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean show = (Boolean)result;

            // The list is redrawn only for a pass that changed a record and was not cancelled, and
            // only while the list view exists.
            if (!isCancelled() && show && activity.playlistView != null)
            {
                // Update the view
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Owning activity, set by startCacheSync before execute; the background pass reads every
         * shared field through it.
         */
        Audio622006 activity;
    }

    /**
     * Sets a ringtone, notification sound or alarm for type codes 1, 2 and 3, first securing write
     * access to external storage. The code and track are parked in pendingRequestCode and
     * pendingTrackIndex so onRequestPermissionsResult can finish after the system prompt; the same
     * code doubles as the permission request code.
     */
    private void setRingtoneWhenPermitted(int type, int track)
    {
        pendingRequestCode = type;
        pendingTrackIndex = track;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for an explanation, a dialog comes first and only its OK button
            // requests the permission; the cancel button, dismissal or any other button clears the
            // parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener yesNoButtonHandler = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field at click time, which
                                // still holds type unless another request replaced it while the
                                // dialog was open.
                                ActivityCompat.requestPermissions(Audio622006.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showChoiceDialog(getString(R.string.file_save_permission_request),
                    yesNoButtonHandler, cancelHandler);
                return;
            }
            else
            {
                // No explanation is needed, so the permission is requested directly with type as
                // the request code that onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
                return;
            }
        }

        // Permission has already been granted
        switch (type)
        {
            // Code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
            // code sets nothing.
            case 1:
                setRingtoneFromItem(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(track, RingtoneManager.TYPE_ALARM);
                break;
        }

        // The parked values are cleared after a direct set, so a later onActivityResult cannot
        // repeat it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * Builds the controls and list, restores the track-info dialog state and title from a saved
	 * state, decides on auto-play, and either builds the playlist now or asks the manager for it,
	 * in which case the manager's broadcasts fill it in once onStart registers the receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Obtained here because onStart registers and onStop unregisters every receiver through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Audio622006_activity_title);

		// If the music_controls layout is present, inflate it.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
		if (vs != null)
		{
			vs.setLayoutResource(R.layout.music_controls);

            // NO_ID lets the inflated root keep the id from its own layout instead of taking a new
            // one.
            vs.setInflatedId(ViewStub.NO_ID);
			if (vs.inflate() == null)
				vs.setVisibility(View.GONE);
		}

		// Play and pause are kept in fields because updatePlayButtons swaps their visibility;
		// every control click goes to onClick.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The list view is required here: it is configured without a null check, and layoutManager
        // is later used for saving and restoring the scroll position.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // showing becomes true when the info dialog was open or a track-info fetch was still
        // pending; it picks the cache age passed to loadPlaylistFromCache below.
        boolean refresh, showing = false;
		if (savedInstanceState != null)
		{
			showing = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = showing;

			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);

			// A pending item means a fetch for the progress dialog was running; onPrepareDialog
			// starts the fetch again from this field.
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			showing = showing || pendingItem != null;

			String s = savedInstanceState.getString("TrackInfoTitle");
			trackInfoTitle = s;

			s = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoAlbum = s;

			s = savedInstanceState.getString("TrackInfoArtist");
			trackInfoArtist = s;

			s = savedInstanceState.getString("TrackInfoYear");
			trackInfoYear = s;

			s = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoShoutcast = s;

			s = savedInstanceState.getString("TrackInfoDescription");
			trackInfoDescription = s;

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title shown before recreation is restored; refreshPlayerState may replace it
            // once the service state is known.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

			// refresh is reused to read three saved flags: a deferred progress display, whether
			// the refresh menu item is wanted, and whether the playlist is expandable.
			refresh = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            progressVisible = refresh;

            refresh = savedInstanceState.getBoolean("NeedRefreshAction");
            refreshNeeded = refresh;

            refresh = savedInstanceState.getBoolean("PlaylistIsExpandable");
            playlistExpandable = refresh;
		}
        else
            playlistExpandable = false;

        // See if we should automatically start playing.  Skip if we're being recreated after
        // a rotation, or if we came from a notification.
        boolean fromNotify = false;
        Intent myIntent = getIntent();
        // A track number is taken only on a fresh launch; after recreation autoPlayTrack stays -1
        // so a rotation never restarts playback.
        if (myIntent != null)
        {
            // See if there's a track number specified
            autoPlayTrack = savedInstanceState == null ? myIntent.getIntExtra("AutoPlayTrack", -1) : -1;

            // See if we're coming back from a notification bar item
            fromNotify = myIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is armed only on a fresh launch that did not come from a
        // notification; refreshPlaylistView or the service connection consumes it.
        autoPlayPending = savedInstanceState == null && !fromNotify;

        // When the manager is not already busy, an expandable playlist is loaded through it, while
        // a fixed one is built synchronously from the resource arrays.
        if (!Audio622006_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio622006_track_types,
                R.array.Audio622006_track_files);
            if (playlistExpandable)
            {
                // An expandable playlist keeps the refresh menu item, which onCreateOptionsMenu
                // otherwise removes. The cache age is 24*60*60*1000 = 86,400,000 milliseconds, one
                // day, or 0 while the info dialog or its fetch is in progress.
                refreshNeeded = true;

                // Load the playlist from the cache.  Don't let it expire
                // while the track info is being shown.
                if (trackInfoShowing || showing)
                    loadPlaylistFromCache(0);
                else
                    loadPlaylistFromCache(24 * 60 * 60 * 1000);
            }
            else
            {
                // The fixed playlist is assembled from four parallel resource arrays and tagged
                // with source, saved modes and this class name before build.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same template name as in expandPlaylist, so both ways of building give playlists
                // of one template.
                expander.templateName = "Audio622006/playlist_45";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                    R.array.Audio622006_track_files,
                    R.array.Audio622006_track_titles,
                    R.array.Audio622006_track_descriptions,
                    R.array.Audio622006_track_types);
                loaded.source = Playlist.Source.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = getClass().getName();

                // build produces the playlist directly, so no manager broadcast is involved in
                // this case.
                playlist = loaded.build();

                // refreshPlaylistView also populates the view.
                refreshPlaylistView();
            }
        }
        else
        {
            // The playlist manager is already loading; its broadcast
            // will deliver the playlist.
            if (savedInstanceState == null)
            {
                // On a fresh launch while the manager is busy, expandability is recomputed; after
                // recreation the flags restored above are kept.
                playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio622006_track_types,
                    R.array.Audio622006_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Make sure we're showing the progress indicator
            if (Audio622006_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

		// Initialize and setup volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ads go into contentAdLayout; onDelayedAdLoad repeats the same setup.
		LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, ll);

        // The display rotation at creation is recorded in lastRotation.
        WindowManager windowManager =  (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Set a default in case the toolbar doesn't call back with a
        // palette swatch.
        applyToolbarTheme(-1);
	}

	/**
	 * Supplies audio_main as this screen's layout to the base class.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index names an
     * item, the item is not a live stream and, for ringtones, that isNotPhone is true; each
     * failure shows a toast and stops. Otherwise SetRingtoneService is started with the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int pos, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (audioItem != null)
                {
                    if (audioItem.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // If it's not the phone and the type is a ringtone,
                    // complain.
                    if (!isNotPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // isNotPhone returns true when a phone radio is reported, so this refuses
                        // only ringtones on a device without one; notification and alarm sounds
                        // pass.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                        return;
                    }

                    // Start the service to save the ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below API 23 there is no runtime grant for system settings, so true is returned; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean isNotPhone()
    {
        // True unless the device reports that it has no phone radio
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the user, through a dialog, to open the system screen for modifying system settings.
     * The code and track are parked in the pending fields; onActivityResult with request code 50
     * checks canWriteSettings and resumes through setRingtoneWhenPermitted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // Start an intent to see if you can write settings
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener yesNoButtonHandler = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's own settings page rather than the full
                        // list of apps.
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                        Audio622006.this.startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showChoiceDialog(getString(R.string.write_settings_permission_request),
            yesNoButtonHandler, cancelHandler);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back presses
     * and outside taps go to the cancel listener instead.
     */
    private void showChoiceDialog(String text,
        DialogInterface.OnClickListener onYesNoListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        // Show the text with the dialog buttons
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, onYesNoListener)
            .setNegativeButton(android.R.string.cancel, onYesNoListener)
            .setOnCancelListener(onCancelListener)
            .create();
        dialog.show();
    }

    /**
     * Used in toast texts; any type other than alarm, ringtone and notification throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String name;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    /**
     * Asks the manager service to load the cached JSON playlist if it is no older than
     * refreshInterval milliseconds; the outcome is handled in the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED branches of PlaylistManagerReceiver.
     */
    private void loadPlaylistFromCache(long refreshInterval)
    {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622006.PlaylistManager.action.LOAD", null,
            this, Audio622006_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
            "Audio622006_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS",
            refreshInterval);
        startService(intent);
    }

    /**
     * Saving a sound needs mounted external storage; read-only or removed states count as
     * unavailable.
     */
    private static boolean isExternalStorageMounted()
    {
        String status = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * Code 50 is the write-settings screen started by requestWriteSettingsPermission. Without the
     * grant the parked request is dropped; with it the ringtone flow restarts, which then checks
     * the storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (!canWriteSettings())
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            else if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                setRingtoneWhenPermitted(pendingRequestCode, pendingTrackIndex);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when both service and playlist exist and the service's playlist has this
     * playlist's id; the receivers and the prev, next and seek controls gate on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Codes 1 to 3 are the sound types from setRingtoneWhenPermitted; an empty grant array counts
     * as denied. The parked fields are cleared for every code, including ones passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Colors for active controls and for the inactive look of shuffle and repeat;
     * applyToolbarTheme replaces these starting values.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * With -1 the accent comes from the control color of the toolbar_theme attribute, or stays as
     * it was if the theme has none; any other value becomes the accent. tintColor is the inactive
     * color ColorInfo derives from the accent. Play, pause, prev, next and both times take the
     * accent; shuffle and repeat start in the tint, which the icon update methods change per mode.
     */
    private void applyToolbarTheme(int color)
    {
        // Set default colors in case we don't get this callback.
        if (color == -1)
        {
            int colorAttr = ColorInfo.getAttrResourceId(this,
                R.attr.toolbar_theme);
            if (colorAttr != 0)
            {
                Context context = ColorInfo.getThemedContext(this,
                    colorAttr);

                colorAttr = ColorInfo.getControlColor(context);
                color = colorAttr;
                accentColor = colorAttr;
            }
        }
        else
            accentColor = color;

        tintColor = accentColor;
        {
            int colorAttr = ColorInfo.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (colorAttr != 0)
            {
                Context context = ColorInfo.getThemedContext(this,
                    colorAttr);

                tintColor = ColorInfo.getInactiveColor(context, accentColor);
            }
        }

        ImageView imv = (ImageView)findViewById(R.id.play);
        if (imv != null)
            imv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imv = (ImageView)findViewById(R.id.pause);
        if (imv != null)
            imv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(accentColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(accentColor);

        imv = (ImageView)findViewById(R.id.prev);
        if (imv != null)
            imv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imv = (ImageView)findViewById(R.id.next);
        if (imv != null)
            imv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imv != null)
            imv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imv = (ImageView)findViewById(R.id.indicator_repeat);
        if (imv != null)
            imv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(accentColor);
    }

    /**
     * Called with the toolbar palette colors, where -1 means none. The music controls take the
     * toolbar color as background, and the text color becomes the accent through
     * applyToolbarTheme, which derives its own default when textColor is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // Set the toolbar color
        if (color != -1)
        {
            toolbarColor = color;
            if (toolbarColor != -1)
            {
                LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
                if (layout != null)
                    layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. The refresh item stays
     * only when refreshNeeded; its reference is kept for showRefreshAction, and a progress request
     * that arrived before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Hide or show the share item
        if (shareMenuEnabled)
        {
            // Move the share item to the primary position
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio622006_activity_title);
	}

	/**
	 * Parent activity classes come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Ads are set up again when the base class signals a delayed load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

        LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, ll);
	}

	/**
	 * Reachability is decided by the one static ParentChecker shared by all instances.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.check(this, "material");
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Saves the info dialog state, the pending fetch, the last failed live-stream uri, the status
	 * title and the refresh flags under the same keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString(LAST_BAD7_HTML, lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The scroll offset is refreshed only while the info dialog is visible; otherwise the last
		// recorded offset is saved.
		if (trackInfoShowing && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressVisible);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Only for an expandable playlist: ads are reset, then the manager's EXPANDED status triggers
	 * another expand, SAVED reloads the cache with a one-day limit, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

        if (playlistExpandable)
        {
            PlaylistStatus status;

            AdManager.reset();

            status = Audio622006_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFromCache(24 * 60 * 60 * 1000);
            }
        }
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * The scroll position and the playlist's state and index are written on every pause.
	 * retainingInstance is cleared here and set again by onRetainCustomNonConfigurationInstance,
	 * which runs for configuration changes.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

        saveScrollPosition();

		// Set a flag to indicate whether we're terminating or not
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Cancels a running track-info task, clears pendingItem so its listener reports cancelled,
	 * drops the service reference and stops the blink timer before the base class tears down.
	 */
	@Override
	public void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkController.stop();
		super.onDestroy();
	}

	/**
	 * Checks the radio items that match the current modes; ONE_TRACK and ALL_TRACKS have their own
	 * items, and every other repeat mode, OFF included, checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
                Playlist.RepeatMode mode = getRepeatMode();
				int id;

				switch (mode)
				{
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
				}

				item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for items handled here. The shuffle items return false after changing the mode,
	 * as do repeat items without a playlist and unknown ids, so the base class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled;

		switch (item.getItemId())
		{
            // This screen has no jump to the current track, so the item only shows a message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                {
                    // The scroll position is saved before the list is rebuilt so
                    // refreshPlaylistView can restore it after the expand.
                    saveScrollPosition();
                    expandPlaylist();

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;

                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            // Builds the share text in three tiers: a prepared service gives listening_to with its
            // now-playing title plus the uri of a remote item; else the playlist's current item
            // through buildNowPlayingText; else a station name. A prepared remote stream titled
            // "Song" gives listening_to("Song"), a space, then the uri.
            case R.id.share:
				{
					String songName = "";

					if (audioService != null && audioService.isPrepared())
					{
						// Add both the stream's name and the URL
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
							songName = getString(R.string.listening_to, title);

						AudioItem ai = audioService.getCurrentItem();
						if (ai != null && ai.isRemote())
						{
							if (songName.length() > 0)
								songName += " ";
							songName = songName + ai.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
						songName = buildNowPlayingText(playlist.getCurrentItem());

					// Neither source produced text, so the station name from StationNames is
					// wrapped in listening_to.
					if (songName.length() == 0)
					{
						songName = StationNames.getName(this, sharePlaceholderId);
						songName = getString(R.string.listening_to, songName);
					}

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, songName);
					startActivity(intent);
				}
                handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			// Stop goes to the service through its stop action; without a service the item is
			// still reported handled.
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
		}

        return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Control button clicks. Play hands this playlist to the service and starts its current index.
	 * Prev and next go through the service when it plays this playlist; otherwise they only move
	 * the selection in the local playlist and redraw the rows. Shuffle toggles and repeat cycles,
	 * each with a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The service is given this playlist before play, so pressing play moves playback
				// here even if another playlist was active.
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
				intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this,
					audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			if (isPlayingThisPlaylist())
				startService(new Intent(audioService.getPreviousAction(), null, this,
					audioService.getClass()));
			else if (playlist != null)
			{
				// Only move the selection in the list
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this,
					audioService.getClass()));
			else if (playlist != null)
			{
				// Only move the selection in the list
				playlist.next(Playlist.AdvanceTrigger.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycle through the repeat modes
			switch (getRepeatMode())
			{
				// The cycle runs OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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

	/**
	 * lastBadHtml holds the uri of the last live stream whose metadata fetch came back empty; a
	 * null uri never counts as different, so it never leads to a fetch.
	 */
	private boolean isDifferentFromLastHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Callback target for the info tasks. The work is posted to the main handler, where it closes
	 * the progress dialog, fills the info fields and opens the info dialog. A live stream that
	 * returned no metadata has its uri recorded in lastBadHtml, so the next request for it skips
	 * the network fetch.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata si)
	{
		currentTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio622006.this.removeDialog(DIALOG_PROGRESS);
					setStreamTrackInfo(item, si);

					// Reset the scroll position
					trackInfoScrollY = 0;

					// We want to show the dialog now
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);

					if (item.trackType.isLiveStream() && (si == null || si == StreamMetadata.empty()) &&
						isDifferentFromLastHtml(item.uri))
						lastBadHtml = item.uri;
				}
			});
		}
	}

	/**
	 * Fills the info fields for the dialog. Only a live stream with metadata gets the song title
	 * and the five-line server summary; otherwise the title is the playlist title and the server
	 * section is empty. Artist, album and year come from the metadata when present, else they are
	 * empty.
	 */
	private void setStreamTrackInfo(AudioItem item, StreamMetadata si)
	{
		boolean hasInfo = si != null && si != StreamMetadata.empty();
		if (hasInfo && item.trackType.isLiveStream())
		{
			String ls = System.getProperty("line.separator");

			// Title and song are separated by a blank line: title "Station" and song "Tune" give
			// Station, two line separators, then Tune.
			if (si.getSongTitle().length() > 0)
				trackInfoTitle = item.title + ls + ls + si.getSongTitle();
			else
				trackInfoTitle = item.title;

			// A nonzero status selects the online string and zero the offline one; the following
			// four lines carry listener counts and the bitrate.
			trackInfoShoutcast = getString(si.status != 0 ? R.string.metadata_status_online :
				R.string.metadata_status_offline) + ls +
				getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners) + ls +
				getString(R.string.metadata_peak_listeners, si.peakListeners) + ls +
				getString(R.string.metadata_max_listeners, si.maxListeners) + ls +
				getString(R.string.metadata_bitrate, si.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = hasInfo ? si.artist : "";
		trackInfoAlbum = hasInfo ? si.album : "";
		trackInfoYear = hasInfo ? si.year : "";
		trackInfoDescription = item.description;
	}

	/**
	 * Builds the row menu for the row at position. Each entry uses its group id as the action code
	 * and the row position as its item id, which onContextItemSelected reads back. Info is offered
	 * only for a real item, the ringtone only where isNotPhone is true, and the other entries
	 * follow their enable flags.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Only offer the ringtone when the device has a phone.
			if (ringtoneEnabled && isNotPhone())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            // Show the Share menu item
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	// Listener for context menu item selections.
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
        AudioItem audioItem;
        Intent intent = null;

        // Get the title, if any
        int itemId = item.getItemId();
        // The item id carries the row position, so -1 is not a row action and goes to the base
        // class.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Group ids select the action: 1 to 3 set sounds, 4 shares, 6 fetches track info, 11 to 13
        // download, queue or cancel caching, 14 and 15 play, 16 to 18 pause, stop and rewind the
        // current track, 19 deletes the cached file; 5, 7 to 10 and unknown ids go to the base
        // class.
        switch (groupId)
        {
            // Each sound action first needs permission to modify system settings; without it the
            // request is parked and the system settings screen is offered.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWhenPermitted(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWhenPermitted(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWhenPermitted(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                break;
            // Shares the row's text from buildNowPlayingText, falling back to a station name when
            // it is empty; a missing playlist or item only shows a toast.
            case 4:
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                            {
                                text = StationNames.getName(this, sharePlaceholderId);
                                text = getString(R.string.listening_to, text);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
                return super.onContextItemSelected(item);
            // Setting pendingItem before showDialog matters: onPrepareDialog for the progress
            // dialog reads it to start the matching fetch.
            case 6:
                if (playlist != null)
                {
                    // Get the playlist item
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // Create task to get info
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            // Downloads the track and plays it when done. The play intent names the track index,
            // player type, playlist id, manager action prefix and title, plus a pending intent
            // that reloads the cached playlist; both pending intents take fresh codes from
            // RequestCodes so neither replaces the other.
            case 11:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                    {
                        int requestCode;
                        requestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String currentTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this,
                            AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio622006_PlaylistManager.getActionPrefix());
                        if (currentTitle != null && !currentTitle.isEmpty())
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", currentTitle);
                        Intent synchIntent = Audio622006_PlaylistManager.createLoadIntent(this,
                            "Audio622006_playlist.json");
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), synchIntent, 0));

                        // Wrap the intent with a pending intent
                        PendingIntent serviceIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A bound cache service is called directly; otherwise the cache service is
                        // started with a DOWNLOAD action carrying the uri, the autoplay flag and
                        // the play intent.
                        if (serviceIntent != null)
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true, serviceIntent);
                            else
                            {
                                Intent dlIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                dlIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                dlIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", serviceIntent);
                                startService(dlIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
            // Queues a cacheable, non-live track; without a bound service the DOWNLOAD action is
            // sent with autoplay false.
            case 12:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                    {
                        // Use the service to queue the download
                        if (audioCacheService != null)
                            audioCacheService.queueDownload(audioItem.uri);
                        else
                        {
                            Intent dlIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                            dlIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            startService(dlIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Both groups play the row and then call the analytics name helpers.
            case 14:
            case 15:
                playTrackAt(itemId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pauses only when the row is the service's current track in this playlist, with auto
            // resume turned off first; any other row does nothing.
            case 16:
                if (audioService != null && playlist != null)
                {
                    boolean handled = false;
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                    {
                        // Now playing
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        handled = true;
                    }
                    if (handled)
                        startService(intent);
                }
                break;
            // Same rule as pause, but sends the service's stop action.
            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean handled = false;
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                    {
                        // Now playing
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        handled = true;
                    }
                    if (handled)
                        startService(intent);
                }
                break;
            // Rewinds the row to zero. The current track is also seeked in the service; with a
            // bound cache service the row's saved playback position is set to 0, and any change
            // redraws the rows.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                    {
                        // Now playing
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setPlaybackPosition(playlist.getUri(itemId),
                                0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setPlaybackPosition(playlist.getUri(itemId),
                            0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file through the bound cache service or, without one, by
            // starting it with the DELETE action.
            case 19:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
        }

        // Every group handled here reports the selection consumed, even when a check above made it
        // do nothing.
        return true;
	}

	/**
	 * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState, and closing it by OK or cancel clears
	 * trackInfoShowing. The progress dialog's cancel ends a running info task and removes the
	 * dialog so it is rebuilt the next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView =  LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								trackInfoShowing = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								trackInfoShowing = false;
							}
						})
					.create();

                break;

            case DIALOG_PROGRESS:
                ProgressDialog pd = new ProgressDialog(this);

                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancel only acts while a task runs; with no task the dialog closes without
                // clearing pendingItem.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            Audio622006.this.removeDialog(DIALOG_PROGRESS);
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
	 * Fills the managed dialogs each time they are shown. For the info dialog, each of the artist,
	 * album, year, server and description sections is shown only when its text is non-empty, and
	 * an empty title shows track_has_no_title. For the progress dialog, the fetch for pendingItem
	 * is started here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		TextView tv;

		if (id == DIALOG_TRACK_INFO)
		{
			// Filled only when the info flag is set and the view exists; otherwise the dialog
			// keeps what it last held.
			if (trackInfoShowing && trackInfoView != null)
			{
				// Title
				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title);

					tv.setText(title);
				}

				// Artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				// Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				// Year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				// Shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				// Description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Restore the scroll position once the content is set.
						final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sv != null)
						{
							// The scroll is posted so it runs after the new text is laid out;
							// trackInfoScrollY is the saved offset or the 0 set by a new fetch.
							sv.post(new Runnable()
								{
									@Override
									public void run()
									{
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_PROGRESS)
		{
			// Chooses the fetch by item kind: a live stream uses ShoutcastInfoTask unless its uri
			// already came back empty, an asset uses AssetInfoTask on an opened descriptor, and
			// anything else uses StreamInfoTask. Each task is kept in currentTask so cancellation
			// can reach it.
			final AudioItem item = pendingItem;

			if (item != null)
			{
				if (item.trackType.isLiveStream())
				{
					// A uri already recorded as empty skips the network and shows the item with
					// empty metadata.
					if (isDifferentFromLastHtml(item.uri))
					{
						// Load the URL async
						pendingItem = item;
						TrackInfoListener cb = new TrackInfoListener()
						{
							@Override
							public void onTrackInfoUpdated(StreamMetadata result)
							{
								showTrackInfo(item, result);
							}

							// The listener counts as cancelled once pendingItem is cleared, as the
							// progress dialog's cancel handler and onDestroy do.
							public boolean isCancelled()
							{
								return pendingItem == null;
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(cb);
						currentTask = task;
						task.execute(new String[] { item.uri });
					}
					else
						showTrackInfo(item, StreamMetadata.empty());
				}
				else
				{
					pendingItem = item;
					TrackInfoListener cb = new TrackInfoListener()
					{
						@Override
						public void onTrackInfoUpdated(StreamMetadata result)
						{
							// On success the progress dialog goes away and the fields are filled
							// from the file's tags; a null result leaves album, artist and year
							// empty, and the description always comes from the playlist item.
							currentTask = null;
							pendingItem = null;
							Audio622006.this.removeDialog(DIALOG_PROGRESS);

							// A file without a title tag keeps the playlist's title.
							trackInfoTitle = (result != null && result.title != null && result.title.length() > 0)
								? result.title : item.title;
							trackInfoAlbum = result != null ? result.album : "";
							trackInfoArtist = result != null ? result.artist : "";
							trackInfoYear = result != null ? result.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;

							trackInfoScrollY = 0;
							trackInfoShowing = true;
							showDialog(DIALOG_TRACK_INFO);
						}

						public boolean isCancelled()
						{
							return pendingItem == null;
						}
					};

					if (item.isAsset())
					{
						// Use the AssetInfoTask
						AssetInfoTask assetTask = new AssetInfoTask(cb);
						currentTask = assetTask;

                        // Get the asset file descriptor
						try
						{
							// Asset paths are relative to the playlist folder when one is set:
							// folder "music" and uri "a.mp3" open "music/a.mp3".
							String path = item.uri;
							String dir = playlist != null ? playlist.folder : null;
							if (dir != null && ! "".equals(dir))
								path = dir + "/" + path;
							AssetFileDescriptor afd = getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the fetch state is cleared and the
							// item is shown with empty metadata instead.
							e.printStackTrace();

							currentTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(item, StreamMetadata.empty());
									}
								});
						}
					}
					else
					{
						// Use the regular StreamInfoTask
						StreamInfoTask task = new StreamInfoTask(cb);
						currentTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else if (handler != null)
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Nothing to show
						Audio622006.this.removeDialog(DIALOG_PROGRESS);
					}
				});
		}
	}

	/**
	 * Binds the playback service unless a bind is active or pending, registers each receiver whose
	 * field is null, binds the cache service and refreshes the controls. onStop reverses each
	 * step, so the fields track what is registered or bound.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

        // Read the preferences
        playerType = PodcastPreferences.getPlaybackMode(this);

        // serviceBinding covers the gap between bindService and onServiceConnected so a second
        // bind is not issued.
        boolean shouldWait = serviceBound || serviceBinding;

        if (!shouldWait)
        {
            // Start the player service
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter;

			intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622006.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622006.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622006.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Bind to the cache service
        if (!cacheBound)
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // The cache bind above stores bindService's result in cacheBound, so a failed bind is
        // tried again on the next start.
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // The controls reflect the service at once if it is already bound; otherwise they show the
        // idle state until onServiceConnected refreshes them.
        refreshPlayerState();
    }

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds both services and unregisters every receiver. Cached views are dropped so they are
	 * looked up again, and the refresh progress is hidden.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

        if (playlistExpandable && !Audio622006_PlaylistManager.isSaving(this))
        {
            // Save the playlist to a file
            savePlaylistToCache();
        }

        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // A pending bind is unbound too, so a connection arriving after stop is not kept.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

		if (audioServiceReceiver != null)
		{
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // titleView and seekBar are nulled so the next start finds them again.
        titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Attaches the playlist to the list, reusing the adapter when one exists, gives it the cache
	 * service, starts a cache sync and restores the scroll. With a bound service it then handles
	 * auto-play once.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView == null)
			return;

		if (playlistView.getAdapter() == null)
			playlistView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio622006));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
        ((PlaylistAdapter)playlistView.getAdapter()).setCacheService(audioCacheService);
        // Each refresh re-runs the cache sync for the new list; the cache service given to the
        // adapter just above may still be null until cacheServiceConnection supplies it.
        startCacheSync();
        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            // A track number from the launch intent takes priority over first-track auto-play and
            // is consumed whether or not it plays.
            if (autoPlayTrack >= 0)
            {
                // We don't know if the current playlist matches the
                // what's in the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisPlaylist = playlist.hasSameId(servicePlaylist);
                // && binds tighter than ||, so a stopped service always qualifies and a paused one
                // only when it plays another playlist; e.g. paused on this playlist means no
                // auto-play.
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending auto-play nothing more happens.
                if (!autoPlayPending)
                    return;

                // We don't know if the current playlist matches the
                // what's in the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisPlaylist = playlist.hasSameId(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
                    playTrackAt(0);
            }

            // Reset this.  We only need it the first time.
            autoPlayPending = false;
        }
	}

	/**
	 * statusText is updated even without a view, so onSaveInstanceState and the receivers' title
	 * checks see the last title requested.
	 */
	private void setTrackTitle(String s)
	{
		statusText = s;
        if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(s);
	}

	/**
	 * The time labels are looked up once and cached; without the view the text is dropped.
	 */
	private void setCurrentTime(String s)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(s);
	}

	private void setTotalTime(String s)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(s);
	}

	/**
	 * Stops only when the time view is known, and forces it visible because a blink may have left
	 * it hidden.
	 */
	private void stopBlinking()
	{
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * Pause is shown only when restart is true and the service plays this playlist; otherwise play
	 * is shown. refreshPlayerState passes isPlaying, so a paused service shows play.
	 */
	private void updatePlayButtons(boolean restart)
	{
		boolean pause;

		if (restart && isPlayingThisPlaylist())
			pause = true;
		else
			pause = false;

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(pause ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(pause ? View.VISIBLE : View.GONE);
	}

	private void startBlinking()
	{
        if (blinkController != null)
            blinkController.start();
	}

	/**
	 * Expands the refresh action view when the menu item exists; if not, progressVisible records
	 * the request and onCreateOptionsMenu applies it.
	 */
	private void showRefreshAction()
	{
		boolean startProgress;

		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		}
		else
			// We'll start it when we get the menu item.
			startProgress = true;

		progressVisible = startProgress;
	}

	/**
	 * Collapses the action view when the item exists and always clears the deferred request.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressVisible = false;
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service. With no service, or
	 * one playing another playlist, the controls go idle: disabled seek bar, zero times, no_track
	 * title, play button, no blink. Otherwise the bar's range and position come from the service
	 * and, while playing, progressUpdater is scheduled.
	 */
	private void refreshPlayerState()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				// Make sure the buttons are enabled
				updatePlayButtons(false);

				// At the start, initialize the time views
				setCurrentTime("0:00");
				setTotalTime("0:00");

				// Set the title so that we display a custom message
				setTrackTitle(getString(R.string.no_track));

				// Make sure it's not blinking
				stopBlinking();

				// Update the view
                RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

				return;
			}

			seekBar.setEnabled(true);

			// Duration and position are read only from a prepared player; an unprepared one just
			// shows zero progress.
			if (audioService.isPrepared())
			{
				int duration, position;
				seekBar.setMax(audioService.getDuration());

                // Only set the title if it hasn't already been set
				if (titleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());

				position = audioService.getCurrentPosition();
				// -1 marks an unknown position, which shows as zero.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				duration = audioService.getDuration();
				// An unknown duration of -1 also shows as 0:00.
				setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

				// Schedule the progress updates while playing
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
			else
				seekBar.setProgress(0);

			// The listener is replaced on each refresh. Only user drags act: they seek the service
			// when it plays this playlist and always update the elapsed label.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser  && audioService != null)
						{
							// Update the player if it's active
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

			// Button state follows isPlaying, so a paused player shows the play button.
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Posts itself on the seek bar every 1000 ms while the service is playing; once playing stops,
	 * the next run updates the bar one last time and does not reschedule. refreshPlayerState
	 * starts the loop.
	 */
	private Runnable progressUpdater = new Runnable()
		{
			@Override
			public void run()
			{
				if (audioService != null && seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Call itself again in 1s while playing
					if (audioService.isPlaying())
						seekBar.postDelayed(Audio622006.this.progressUpdater, 1000L);
				}
			}
		};

	/**
	 * Negative indexes are ignored; any other row is played.
	 */
	@Override
	public void onItemClick(int index)
	{
		if (index < 0)
			return;

		playTrackAt(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Selects pos in the playlist, then plays it through the service only if the adapter has an
	 * item there and the service is bound; the service first gets this playlist, player type 0 and
	 * auto resume off. If the bound flag is not yet set, the play intent is also used to bind;
	 * otherwise the controls refresh at once.
	 */
	private void playTrackAt(int pos)
	{
		if (playlist != null)
			// "Select" the desired track.
			playlist.setCurrentIndex(pos);

        // Build the intent
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(pos) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", pos);
            startService(intent);

            // The title view will be looked up again.
            titleView = null;

            // If the service is not bound, bind it now.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                // Make sure all of the track info and position is correct
                refreshPlayerState();
        }
	}

	/**
	 * Asks the manager service to rebuild the playlist from the four resource arrays and save it
	 * to the JSON file afterwards. A template playlist with source, modes and class name goes into
	 * the manager's static slot before the start request. The refresh progress shows until the
	 * expand broadcast or an expand error hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622006.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio622006_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio622006/playlist_45";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        // Make sure this is set in the singleton before the
        // playlist manager service reads it.
        Audio622006_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio622006_track_files);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio622006_track_titles);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio622006_track_descriptions);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio622006_track_types);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
			"Audio622006_playlist.json");
		// Tell the manager to save the playlist after expanding
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);

		// Display a progress animation/indicator
		showRefreshAction();
	}

	/**
	 * Makes this playlist the manager's current one and then asks the manager to write it to the
	 * JSON file; the static slot is set before the start request, as in expandPlaylist.
	 */
	private void savePlaylistToCache()
	{
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622006.PlaylistManager.action.SAVE", null,
			this, Audio622006_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
			"Audio622006_playlist.json");
        // Set the current playlist in the singleton to the current playlist.
        Audio622006_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Prepares newPlaylist to replace the service's playlist. If the service's list is not equal
	 * to this one and has another id, the method returns and the service keeps its list. With the
	 * same id the current index is carried over, the playback state is copied and the service
	 * takes the list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			// A service without a playlist skips matching and simply takes newPlaylist. Both
			// callers set playlist to newPlaylist first, so the isEqualTo check below compares
			// with that same list.
			if (servicePlaylist != null)
			{
				Playlist.verify();

				// Skip the sync if the service is playing this playlist.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// We can't update the service
					if (!servicePlaylist.hasSameId(newPlaylist))
						return;

					// Try to find the currently-playing item in the new playlist.
					int newIndex = servicePlaylist.getCurrentIndex();

					// The service's own index is kept when its item there is the playing item;
					// otherwise the playing item is searched in newPlaylist by item and then by
					// uri. E.g. index 3 holding the playing item keeps 3; a mismatch with a match
					// at 5 gives 5; no match gives -1, which leaves the new index untouched.
					if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex),
						audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1)
							{
								// Fall back to the URI
								newIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
							newIndex = -1;
					}

					// Keep the current index in sync with the old one (if the new one is in range).
					if (newPlaylist.isValidIndex(newIndex))
						newPlaylist.setCurrentIndex(newIndex);
				}

				// The service's playback state is copied even when no index was carried over.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// Set the playlist
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Sets the shuffle mode on this playlist and on the service's playlist, shuffling each for
	 * SHUFFLE; when both are the same instance it is shuffled once. The mode name is committed to
	 * preferences, which getShuffleMode reads first, and a non-empty msg is toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
	{
        // If the playlist is here but not in the service, shuffle it here
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !servicePlaylist.isSameInstance(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(mode);

        SharedPreferences p = getPrefs();
		if (p != null)
		{
			SharedPreferences.Editor ed = p.edit();

			if (ed != null)
			{
				ed.putString(PLAYLIST_MODE, mode.name());
				ed.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

    /**
     * The saved preference wins; because loadSavedShuffleMode falls back to SEQUENTIAL when
     * nothing is stored, the playlist and service are consulted only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

	/**
	 * SEQUENTIAL and unknown modes reset the shuffle icon in the inactive tint; SHUFFLE only
	 * recolors it with the accent.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ib != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast object is reused and its text replaced on each call.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Same order as getShuffleMode: the saved preference, which defaults to OFF, so the playlist
	 * and then the service are consulted only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = loadSavedRepeatMode();
		if (result == null)
		{
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}
		return result;
	}

	/**
	 * OFF and unknown modes show the plain icon in the inactive tint; ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both ending in the accent.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView imv = (ImageView)findViewById(R.id.indicator_repeat);
		if (imv != null)
		{
			switch (mode)
			{
				case OFF:
					imv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imv.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
					imv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and this playlist when present, updates the icon, commits
	 * the name under REPEAT_MODE and toasts a non-empty msg.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences p = getPrefs();
		if (p != null)
		{
			SharedPreferences.Editor ed = p.edit();

			if (ed != null)
			{
				ed.putString(REPEAT_MODE, mode.name());
				ed.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Both modes live in this named private file, separate from the activity preferences used for
	 * the scroll position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

    /**
     * A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences p = getPrefs();
        if (p != null)
        {
            String s = p.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(s);
        }
        return result;
    }

	/**
	 * A missing value reads as OFF; a stored name that is not a RepeatMode constant makes valueOf
	 * throw.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		Playlist.RepeatMode result = null;
        SharedPreferences p = getPrefs();
		if (p != null)
		{
			String s = p.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(s);
		}
        return result;
	}

	/**
	 * Reads listIndex written by saveScrollPosition, 0 when absent.
	 */
	private void restoreScrollPosition()
	{
		int pos;

		// Scroll to the last saved position
		SharedPreferences p = getPreferences(MODE_PRIVATE);
		if (p != null)
        {
            pos = p.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }
	}

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index, in the activity preferences.
     */
    private void saveScrollPosition()
    {
        if (layoutManager == null)
            return;

        int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (currentIndex == -1)
            currentIndex = 0;

        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null)
        {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", currentIndex);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

	/**
	 * Formats an item for sharing. Album, year and artist join in that order inside parentheses:
	 * all three give "Song (A, Y, C)", year and artist give "Song (Y, C)", artist alone gives
	 * "Song (C)".
	 */
	private String buildNowPlayingText(AudioItem playlistItem)
	{
		String text = "";

		if (playlistItem != null)
		{
            String title = playlistItem.title;
            if (title != null && title.length() > 0)
            {
                String album = playlistItem.album;
                String year = playlistItem.year;
                String artist = playlistItem.artist;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;

                // For example, title "Song" with album "A" and artist "C" gives "Song (A, C)". A
                // URL item then appends a space and its uri.
                if (haveAlbum || haveYear || haveArtist)
                {
                    title += " (";

                    if (haveAlbum)
                    {
                        title += album;

                        if (haveYear)
                            title += ", " + year;

                        if (haveArtist)
                            title += ", " + artist;
                    }
                    else if (haveYear)
                    {
                        title += year;

                        if (haveArtist)
                            title += ", " + artist;
                    }
                    else if (haveArtist)
                        title += artist;

                    title += ")";
                }

                if (playlistItem.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += playlistItem.uri;
                }

                text = title;
            }
            else
            {
                String url = playlistItem.uri;

                if (url != null && url.length() > 0)
                {
					text = playlistItem.uri;
                }
            }
		}

        // A non-empty text passes through listening_to, and an empty one is returned as "". An item
        // without a title uses its uri alone.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

    /**
     * Bound playback service, set by audioServiceConnection and cleared in onDestroy.
     */
    private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

    /**
     * Cached play and pause buttons; updatePlayButtons shows exactly one of them.
     */
    private ImageButton playButton, pauseButton;
	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;

	private Toast toast = null;

	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Name of the preferences file holding the shuffle and repeat modes.
	 */
	private static final String PREFERENCES = "com.mivorio.dev731714.app796868.AudioActivity";

	/**
	 * Saved-state key for lastBadHtml.
	 */
	private static final String LAST_BAD7_HTML = "LastBad7Html";

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_PROGRESS = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	private static boolean sDefaultEnabled = true;
	/**
	 * One checker shared by all instances, used by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private TextView titleView;

	// Keep track of the URL that has already been checked.
	volatile String lastBadHtml;

	private View trackInfoView;
	/**
	 * Item whose info is being fetched; null means none, which also makes the fetch listener
	 * report cancelled.
	 */
	AudioItem pendingItem;
    /**
     * Running cache sync pass, replaced by startCacheSync and cancelled in onStop.
     */
    private CacheSyncTask metadataTask;
	/**
	 * Running info fetch, cancelled by the progress dialog's cancel handler and by onDestroy.
	 */
	TrackInfoTask currentTask;

	/**
	 * The flag, the scroll offset and the six text fields hold the info dialog's content and
	 * survive recreation through the saved state.
	 */
	boolean trackInfoShowing;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
		trackInfoDescription;

	/**
	 * Last title passed to setTrackTitle, saved across recreation.
	 */
	private String statusText;

	private int toolbarColor;

	/**
	 * On connect, takes the service from the binder, refreshes the controls, starts the blink when
	 * this playlist is paused and updates the mode icons. A service holding a non-empty playlist
	 * with this id hands that object to this screen; a non-empty one with another id is left
	 * alone; an empty or missing one is replaced by this playlist. Pending auto-play is then
	 * consumed.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
		{
            @Override
			public void onServiceConnected(ComponentName className, IBinder service)
			{
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;

                refreshPlayerState();

                if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    // Start the blinking
                    startBlinking();
                }

                // First, update the audio service
                if (playlist != null && audioService != null)
                {
                    // Whether the service already has a usable playlist decides which side's list
                    // survives.
                    Playlist p = audioService.getPlaylist();

                    // See if the service has a playlist.  If so, use it.
                    if (p != null && p.size() != 0)
                    {
                        if (playlist.hasSameId(p))
                        {
                            // It has the correct playlist, so use it
                            playlist = p;
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(p);
                            }
                        }
                    }
                    else
                    {
                        // It does not have a playlist, so set the new one
                        // in the service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                    }

                    // Auto-play is allowed when the service is stopped, or paused on another
                    // playlist.
                    boolean canAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist());
                    if (autoPlayTrack >= 0)
                    {
                        // "Play" the selected track
                        if (canAutoPlay)
                            playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        if (canAutoPlay)
                            playTrackAt(0);
                        autoPlayPending = false;
                    }
                }

				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}

            @Override
			public void onServiceDisconnected(ComponentName className)
			{
				serviceBound = false;
			}
		};

	private AudioCacheService audioCacheService;
    private boolean cacheBound;
	/**
	 * On connect, points the cache at audio_cache.dat, merges this screen's cache file, gives the
	 * adapter the service and starts a sync; the receiver's LOADED branch may start another.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio622006_cache.dat");

            // the rows show the tracks' cache state
            if (playlistView != null && playlistView.getAdapter() != null)
                ((PlaylistAdapter)playlistView.getAdapter()).setCacheService(audioCacheService);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Both references are dropped when the cache service goes away, so a sync started
            // afterwards checks nothing.
            audioCacheService = null;
            playlistLoader = null;
        }
    };

	/**
	 * serviceBound is set on connect and serviceBinding when a bind is requested; onStop clears
	 * both.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * Each tick flips the elapsed time between visible and invisible; startBlinking and
	 * stopBlinking drive it for the paused state.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);

					// Switch to the next state
					blinkState = !blinkState;
				}
			}
		});

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

	private PlaylistLoadTask playlistLoader;
	private PlaybackMode playerType = PlaybackMode.STREAM;

	int sharePlaceholderId = -1;
    /**
     * Sound request parked across permission prompts: the type code 1 to 3 and the row; -1 means
     * none.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Switches for the row menu entries; onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkState = false;

	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run
	 * there.
	 */
	private final Handler handler =
		new Handler();
	private boolean retainingInstance;

	/**
	 * Current playlist; replaced by manager broadcasts and by the service's copy on connect, and
	 * read by the background cache sync.
	 */
	private Playlist playlist;
	protected RecyclerView playlistView;
	private MenuItem refreshMenuItem;
	private boolean progressVisible;
	private boolean refreshNeeded;
	/**
	 * autoPlayTrack is -1 when no track was requested by the launch intent.
	 */
	private int lastRotation = -1, autoPlayTrack = -1;
	/**
	 * True until the first chance to auto-play, in refreshPlaylistView or on service connect.
	 */
	private boolean autoPlayPending;
	/**
	 * Whether the playlist is built by the manager service rather than in memory; saved across
	 * recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Shared by the list view and the scroll save and restore helpers.
	 */
	protected LinearLayoutManager layoutManager;
}
