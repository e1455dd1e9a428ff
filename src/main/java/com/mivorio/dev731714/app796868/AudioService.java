package com.mivorio.dev731714.app796868;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist. (Skeleton of the members the screens call; the playback work is
 * being written.)
 */
public class AudioService extends Service
{
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public int playerType;

    private Playlist playlist;

    public static void onPlaylistLoaded(Playlist playlist) { }

    public static void onPlaylistExpanded(Playlist playlist) { }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<AudioService>(this); }

    public Playlist getPlaylist() { return playlist; }

    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    public PlaybackState getPlaybackState() { return PlaybackState.Stopped; }

    public void setAutoResume(boolean autoResume) { }

    public String getNowPlayingText() { return ""; }

    public AudioItem getCurrentItem() { return null; }

    public boolean isPlaying() { return false; }

    public boolean isStreaming() { return false; }

    public boolean isPaused() { return false; }

    public boolean isStopped() { return true; }

    public boolean isPrepared() { return false; }

    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }

    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }

    public void setRepeatMode(Playlist.RepeatMode mode) { }

    public String getPlayAction() { return "com.mivorio.dev731714.app796868.audio.action.PLAY"; }

    public String getPauseAction() { return "com.mivorio.dev731714.app796868.audio.action.PAUSE"; }

    public String getStopAction() { return "com.mivorio.dev731714.app796868.audio.action.STOP"; }

    public String getPreviousAction() { return "com.mivorio.dev731714.app796868.audio.action.PREVIOUS"; }

    public String getNextAction() { return "com.mivorio.dev731714.app796868.audio.action.NEXT"; }

    public void seekTo(int position) { }

    public int getDuration() { return -1; }

    public int getCurrentPosition() { return -1; }
}
