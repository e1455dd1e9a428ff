/*
 * Drives the player service directly through onStartCommand, with intents built from the action
 * and extra prefixes. It records every STATE_CHANGED state and ERROR message from local
 * broadcasts, in order. The media player shadow makes every source a 250 ms track, so idling the
 * main looper past 250 ms ends a track. Tests check the play, pause, next and stop sequence, what
 * happens at the end of the list, stream playback, a play that waits for another playlist to load,
 * and a track that cannot open. setUp registers the receiver and creates the service; tearDown
 * unregisters and destroys them.
 */
package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The service driven by its intents, as the screens drive it, heard through its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * A verb such as "PLAY" is added to this prefix to make each command's action.
     */
    private static final String ACTION = "com.mivorio.dev731714.app796868.audio.action.";
    /**
     * Key names such as "TRACK_INDEX" and "STATE" are added to this prefix.
     */
    private static final String EXTRA = "com.mivorio.dev731714.app796868.extra.";

    /**
     * Kept in order so a whole run of states can be compared at once.
     */
    private final List<String> states = new ArrayList<String>();
    private final List<String> errors = new ArrayList<String>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private BroadcastReceiver receiver;

    @Before
    public void setUp()
    {
        // the shadow never reads audio: every data source is a 250 ms track, prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(250, 0));

        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
        filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Any action not ending in STATE_CHANGED is taken as an error, which holds because
                // the filter admits only the two actions.
                if (intent.getAction().endsWith("STATE_CHANGED"))
                    states.add(intent.getStringExtra(EXTRA + "STATE"));
                else
                    errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        // Only created: commands reach it through send calling onStartCommand, not through a
        // start.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    /** The LocalBroadcastManager and the running service outlive a test. */
    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        controller.destroy();
    }

    /**
     * Each file becomes an asset track titled by its index, so playlist("a", "b") has "Track 0"
     * and "Track 1", with no descriptions.
     */
    private static Playlist playlist(String... files)
    {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++)
        {
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("list", "List").expand(files, titles, new String[0], types).build();
    }

    /**
     * A track index of -1 means the extra is left out, as for PAUSE, NEXT and STOP.
     */
    private void send(String action, int trackIndex)
    {
        Intent intent = new Intent(ACTION + action);
        if (trackIndex != -1)
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        // Idling runs what the command posted, so the state and broadcasts are settled before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPauseNextAndStopReachTheReceiver()
    {
        service.setPlaylist(playlist("beep.wav", "beep.wav", "beep.wav"));

        send("PLAY", 1);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(250, service.getDuration());
        android.app.Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Track 1", shadowOf(notification).getContentTitle().toString());

        send("PAUSE", -1);
        assertTrue(service.isPaused());
        // Pausing takes the service out of the foreground, while its notification named the
        // playing track.
        assertTrue(shadowOf(service).isForegroundStopped());
        send("PLAY", 1);
        assertTrue(service.isPlaying());

        // NEXT moves from track 1 to track 2 and keeps playing.
        send("NEXT", -1);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        send("STOP", -1);
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // Each fresh track goes Preparing then Playing, while resuming from pause goes straight to
        // Playing: PLAY, PAUSE, PLAY, NEXT and STOP give these seven states.
        assertEquals(java.util.Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing",
            "Stopped"), states);
    }

    @Test
    public void theEndOfTheLastTrackStopsUnlessRepeatingAll()
    {
        Playlist list = playlist("beep.wav", "beep.wav");
        service.setPlaylist(list);
        send("PLAY", 0);

        // 300 ms passes the 250 ms track, so track 0 ends and playback moves to track 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        // The next 300 ms ends track 1, the last one, so the service stops under the default
        // repeat mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(service.isStopped());

        // With ALL_TRACKS, the end of track 1 wraps to index 0 and playback goes on.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("PLAY", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aLiveStreamPlaysFromItsUrl()
    {
        // the shadow player never connects, so no server is needed here
        Playlist list = new Playlist.PlaylistExpander("radio", "Radio").expand(
            new String[]{"http://localhost:8000/stream"}, new String[]{"Radio"}, new String[0],
            new String[]{"stream"}).build();
        service.setPlaylist(list);

        send("PLAY", 0);

        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals("Radio", service.getNowPlayingText());
    }

    @Test
    public void playOfAnotherPlaylistWaitsForItsLoad()
    {
        Context context = RuntimeEnvironment.getApplication();
        // A marker action, so the next started service can be recognised as this load intent.
        Intent load = new Intent("LOAD_FOR_TEST");
        load.setClassName(context, AudioService.class.getName());
        Intent intent = new Intent(ACTION + "PLAY");
        intent.putExtra(EXTRA + "TRACK_INDEX", 1);
        intent.putExtra(EXTRA + "PLAYLIST_ID", "list");
        intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(context, 0, load, 0));
        // The playlist id names a list the service does not hold yet, so it starts the load intent
        // and stays stopped.
        service.onStartCommand(intent, 0, 1);

        assertEquals("LOAD_FOR_TEST", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Handing over the loaded list lets the waiting play go ahead at track 1.
        AudioService.onPlaylistLoaded(playlist("beep.wav", "beep.wav"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotBeOpenedReachesTheErrorBroadcast()
    {
        // No asset is named missing.wav, so opening it fails.
        service.setPlaylist(playlist("missing.wav"));

        send("PLAY", 0);

        assertTrue(service.isStopped());
        assertEquals(1, errors.size());
        // The message names the track by its title, and the last state broadcast is Stopped.
        assertEquals("Unable to play Track 0", errors.get(0));
        assertEquals("Stopped", states.get(states.size() - 1));
    }
}
