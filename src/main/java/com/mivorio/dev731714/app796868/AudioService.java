package com.mivorio.dev731714.app796868;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist through a MediaPlayer: asset tracks from the app's assets, remote files
 * and live streams from their URL. The screens bind to it and start it with the PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT actions; it tells them what it does through local broadcasts and shows the
 * playback notification, in the foreground while a track plays.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener
{
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.audio.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev731714.app796868.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.extra.";

    private static final String NOTIFICATION_CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    private static final long POSITION_INTERVAL = 1000L;

    /** The running service, for the playlist managers' hooks; null while none runs. */
    private static AudioService runningService;

    public int playerType;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    private boolean streaming;
    private boolean autoResume;
    private String nowPlayingText = "";

    /** A PLAY for a playlist the service doesn't hold yet waits here until that playlist is loaded. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    private final Runnable positionUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (state == PlaybackState.Playing)
            {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    /**
     * A playlist manager loaded a playlist from disk. The running service takes it when it waits to
     * play a track of it, or when it holds an older copy of the same playlist, keeping its current
     * track.
     */
    public static void onPlaylistLoaded(final Playlist playlist)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public final void run()
            {
                AudioService service = runningService;
                if ((service == null) || (playlist == null))
                    return;

                if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId))
                {
                    int trackIndex = service.pendingTrackIndex;
                    service.pendingPlaylistId = null;
                    service.pendingTrackIndex = -1;
                    service.setPlaylist(playlist);
                    service.play(trackIndex);
                }
                else if (playlist.hasSameId(service.playlist) && !playlist.isSameInstance(service.playlist))
                {
                    int trackIndex = playlist.indexOf(service.currentItem);
                    if (trackIndex != -1)
                        playlist.setCurrentIndex(trackIndex);
                    playlist.playerState = service.state;
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a playlist anew; it hands over the playlist it expanded, which
     * carries the repeat and shuffle modes the screen chose. The running service's copy of the same
     * playlist takes those modes; the expanded tracks reach the service from the screen.
     */
    public static void onPlaylistExpanded(final Playlist playlist)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public final void run()
            {
                AudioService service = runningService;
                if ((service == null) || (playlist == null) || !playlist.hasSameId(service.playlist))
                    return;

                Playlist serviceList = service.playlist;
                serviceList.repeatMode = playlist.repeatMode;
                if ((playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && (serviceList.shuffleMode != Playlist.ShuffleMode.SHUFFLE))
                    serviceList.shuffle();
                serviceList.shuffleMode = playlist.shuffleMode;
            }
        });
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<AudioService>(this); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null) ? intent.getAction() : null;
        if (action == null)
            return START_NOT_STICKY;

        if (intent.hasExtra(EXTRA_PREFIX + "PLAYER_TYPE"))
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);

        if (action.equals(getPlayAction()))
        {
            int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX",
                (playlist != null) ? playlist.getCurrentIndex() : -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            if ((playlistId != null) && (loadIntent != null)
                && ((playlist == null) || !playlistId.equals(playlist.id)))
            {
                // the track belongs to a playlist the service doesn't hold: have it loaded first
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                try
                {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    e.printStackTrace();
                    pendingPlaylistId = null;
                    pendingTrackIndex = -1;
                }
            }
            else
                play(trackIndex);
        }
        else if (action.equals(getPauseAction()))
            pause();
        else if (action.equals(getStopAction()))
            stop();
        else if (action.equals(getPreviousAction()))
        {
            if (playlist != null)
                playTrack(playlist.previous());
        }
        else if (action.equals(getNextAction()))
        {
            if (playlist != null)
                playTrack(playlist.next(Playlist.AdvanceTrigger.MANUAL));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        stopForeground(true);
        if (runningService == this)
            runningService = null;
        super.onDestroy();
    }

    /** The running service, the one the screens bind; null while none runs. */
    public static AudioService getRunningService() { return runningService; }

    public Playlist getPlaylist() { return playlist; }

    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    public PlaybackState getPlaybackState() { return state; }

    /** Whether a track paused by a passing loss of audio focus plays on when the focus returns. */
    public void setAutoResume(boolean autoResume) { this.autoResume = autoResume; }

    public String getNowPlayingText() { return nowPlayingText; }

    public AudioItem getCurrentItem() { return currentItem; }

    public boolean isPlaying() { return state == PlaybackState.Playing; }

    /** Whether the current track comes from a URL rather than from the app's assets. */
    public boolean isStreaming() { return streaming && (state != PlaybackState.Stopped); }

    public boolean isPaused() { return state == PlaybackState.Paused; }

    public boolean isStopped() { return state == PlaybackState.Stopped; }

    public boolean isPrepared() { return prepared; }

    public Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public String getPlayAction() { return ACTION_PREFIX + "PLAY"; }

    public String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }

    public String getStopAction() { return ACTION_PREFIX + "STOP"; }

    public String getPreviousAction() { return ACTION_PREFIX + "PREVIOUS"; }

    public String getNextAction() { return ACTION_PREFIX + "NEXT"; }

    public void seekTo(int position)
    {
        if (prepared)
            player.seekTo(position);
    }

    /** In ms; -1 while no track is prepared. */
    public int getDuration() { return prepared ? player.getDuration() : -1; }

    /** In ms; -1 while no track is prepared. */
    public int getCurrentPosition() { return prepared ? player.getCurrentPosition() : -1; }

    /**
     * PLAY of the track the player holds resumes it when paused and leaves it playing otherwise;
     * any other track starts from its beginning. Without a valid index the first track plays.
     */
    private void play(int trackIndex)
    {
        if ((playlist == null) || (playlist.size() == 0))
            return;
        if (!playlist.isValidIndex(trackIndex))
            trackIndex = 0;

        AudioItem item = playlist.getItem(trackIndex);
        if ((state != PlaybackState.Stopped) && item.isSameTrack(currentItem))
        {
            playlist.setCurrentIndex(trackIndex);
            if (state == PlaybackState.Paused)
                resume();
            return;
        }

        playTrack(trackIndex);
    }

    /** Starts the track at this index from its beginning; -1 (no such track) changes nothing. */
    private void playTrack(int trackIndex)
    {
        if ((playlist == null) || !playlist.isValidIndex(trackIndex))
            return;

        playlist.setCurrentIndex(trackIndex);
        AudioItem item = playlist.getItem(trackIndex);
        releasePlayer();
        currentItem = item;
        nowPlayingText = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try
        {
            if (item.isAsset())
            {
                String assetFilePath = item.uri;
                // asset tracks of a playlist with a folder are stored as folder/uri
                String folder = playlist.folder;
                if ((folder != null) && !"".equals(folder))
                    assetFilePath = folder + "/" + assetFilePath;

                AssetFileDescriptor descriptor = getAssets().openFd(assetFilePath);
                try
                {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                }
                finally
                {
                    descriptor.close();
                }
                streaming = false;
            }
            else
            {
                player.setDataSource(item.uri);
                streaming = true;
            }

            setState(PlaybackState.Preparing);
            broadcastNowPlayingText();
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            player.prepareAsync();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            fail();
        }
    }

    private void resume()
    {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
        handler.postDelayed(positionUpdater, POSITION_INTERVAL);
    }

    private void pause()
    {
        if (state != PlaybackState.Playing)
            return;

        player.pause();
        handler.removeCallbacks(positionUpdater);
        setState(PlaybackState.Paused);
        stopForeground(false);
        notificationManager().notify(NOTIFICATION_ID, buildNotification());
    }

    private void stop()
    {
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        setState(PlaybackState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    /** The track can't be played: the screens hear of the stop, then of the error. */
    private void fail()
    {
        String title = nowPlayingText;
        stop();

        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.playback_error, title));
        broadcast(intent);
    }

    private void releasePlayer()
    {
        handler.removeCallbacks(positionUpdater);
        prepared = false;
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        prepared = true;
        resume();
    }

    /** The end of a track moves on as the playlist's repeat mode says, or stops at the end. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        int trackIndex = (playlist != null) ? playlist.next(Playlist.AdvanceTrigger.COMPLETION) : -1;
        if (trackIndex == -1)
            stop();
        else
            playTrack(trackIndex);
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer)
    {
        broadcastPosition();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        fail();
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (state == PlaybackState.Playing)
                {
                    pause();
                    autoResume = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                autoResume = false;
                pause();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (autoResume && (state == PlaybackState.Paused))
                    resume();
                autoResume = false;
                break;
            default:
                break;
        }
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;

        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcastPosition()
    {
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getCurrentPosition());
        broadcast(intent);
    }

    private void broadcastNowPlayingText()
    {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private NotificationManager notificationManager()
    {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The now-playing title over the playlist's name; a tap opens the playlist's screen. */
    private android.app.Notification buildNotification()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            notificationManager().createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_playback_notification)
            .setContentTitle(nowPlayingText)
            .setContentText((playlist != null) ? playlist.name : null)
            .setOngoing(state == PlaybackState.Playing);

        if ((playlist != null) && (playlist.activityClassName != null))
        {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.activityClassName);
            intent.putExtra("fromNotification", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        return builder.build();
    }
}
