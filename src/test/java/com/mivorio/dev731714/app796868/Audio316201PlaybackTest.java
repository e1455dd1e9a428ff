/*
 * Drives Audio316201 the way a person would: row taps, the long-press menu, buttons, the options
 * menu and the seek bar. The real AudioService plays behind it. open() builds a fresh AppRunner
 * and screen, runs the services, and keeps the AudioService the assertions read. close() tears
 * both down after each test and before each reopen. click() and menu() always run the services
 * after acting, so the service has handled the request before anything is asserted. Separate tests
 * cover the now-playing title, elapsed-time blinking, the shuffle and repeat modes kept in
 * preferences, another screen opened over this one, and launch-track screens after rotation.
 */
package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;

/**
 * The first screen's playback jobs, driven through its rows, buttons and menu as a person would,
 * with the real AudioService behind it. Opening the screen plays its first track.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio316201PlaybackTest
{
    /**
     * These four are replaced on every open() and cleared by close().
     */
    private AppRunner runner;
    private ActivityController<Audio316201> controller;
    private Audio316201 screen;
    private AudioService service;

    private void open() throws Exception
    {
        // A test may open the screen twice. Closing first destroys the old screen and service
        // before new ones are made.
        close();
        runner = new AppRunner();
        controller = Robolectric.buildActivity(Audio316201.class).setup();
        screen = controller.get();
        runner.runServices();
        // The service is fetched after runServices, so it is the instance the screen's start
        // request created.
        service = runner.service(AudioService.class);
    }

    /** The screen's receivers leave the LocalBroadcastManager, which outlives a test. */
    @After
    public void close()
    {
        // Each field is checked for null, because a test may never open the screen or may have
        // closed it already. Nulling both below makes a second close() do nothing.
        if (controller != null)
            controller.pause().stop().destroy();
        if (service != null)
            service.onDestroy();
        controller = null;
        service = null;
    }

    private void click(int id) throws Exception
    {
        // The click only sends a request. runServices lets the service act on it before the caller
        // asserts.
        screen.findViewById(id).performClick();
        runner.runServices();
    }

    private void menu(int id) throws Exception
    {
        // Clicks an options-menu item by id, followed by the same service run as click().
        shadowOf(screen).clickMenuItem(id);
        runner.runServices();
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingARowPlaysIt() throws Exception
    {
        open();
        RecyclerView recycler = screen.findViewById(R.id.recycler);

        // Row 1 is Voice; tapping the row's view plays it.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        runner.runServices();

        assertTrue(service.isPlaying());
        assertEquals("Voice", service.getCurrentItem().title);
        String rows = AppRunner.visibleTexts(recycler).toString();
        // Visible texts run title then subtitle per row, so "Playing" right after Voice's subtitle
        // is that row's state.
        assertTrue(rows, rows.startsWith("[Beep, A short beep, Voice, A spoken sentence, Playing"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Voice", shadowOf(notification).getContentTitle().toString());
    }

    @Test
    public void pauseAndStopFromTheRowsMenu() throws Exception
    {
        open();

        AppRunner.pickFromContextMenu(screen, 0, "Pause");
        runner.runServices();
        assertTrue(service.isPaused());
        AppRunner.pickFromContextMenu(screen, 0, "Stop");
        runner.runServices();
        assertTrue(service.isStopped());
    }

    @Test
    public void playPauseStopPreviousAndNextButtons() throws Exception
    {
        open();
        // The screen plays its first track on opening, so Pause is the button shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        // Resuming keeps the current track at index 0, Beep.
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        click(R.id.next);
        assertEquals("Voice", service.getCurrentItem().title);
        click(R.id.next);
        assertEquals("Tone", service.getCurrentItem().title);
        // Tone is the remote track, so playing it streams.
        assertTrue(service.isStreaming());
        click(R.id.prev);
        assertEquals("Voice", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stopping resets the elapsed time to the start.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void seekBarFollowsAndMovesTheTrackWithElapsedAndTotalTime() throws Exception
    {
        runner = new AppRunner();
        // a longer track than the runner's, so the times read as minutes
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        controller = Robolectric.buildActivity(Audio316201.class).setup();
        screen = controller.get();
        runner.runServices();
        service = runner.service(AudioService.class);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(125000, seekBar.getMax());
        assertEquals("2:05", text(R.id.time_total));

        // Advancing the clock 2000 ms lets the screen's progress updates show two elapsed seconds.
        AppRunner.idleFor(2000);
        assertEquals("0:02", text(R.id.time_current));

        // The listener is called directly with fromUser true, as a drag to 61000 ms would. That is
        // 61 s, shown as "1:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        runner.runServices();
        assertEquals("1:01", text(R.id.time_current));
        // Dividing by 1000 compares whole seconds, so a few milliseconds of playback after the
        // seek still pass.
        assertEquals(61, service.getCurrentPosition() / 1000);
        assertEquals(61, seekBar.getProgress() / 1000);
    }

    @Test
    public void nowPlayingTitleFollowsTheTrackAndShowsErrors() throws Exception
    {
        open();
        assertEquals("Beep", text(R.id.track_title));

        click(R.id.next);
        assertEquals("Voice", text(R.id.track_title));

        // the remote tone's server can't be reached
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8731/tone.wav"),
            new IOException("connection refused"));
        // The exception is registered for the Tone URL before moving to it, so that track fails to
        // start. The service stops and the title shows the error.
        click(R.id.next);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Tone", text(R.id.track_title));
    }

    @Test
    public void elapsedTimeBlinksWhilePaused() throws Exception
    {
        open();
        View elapsed = screen.findViewById(R.id.time_current);

        click(R.id.pause);
        // While paused, the elapsed time toggles every 500 ms: hidden, shown, hidden.
        AppRunner.idleFor(500);
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        AppRunner.idleFor(500);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        AppRunner.idleFor(500);
        assertEquals(View.INVISIBLE, elapsed.getVisibility());

        // Playing again shows the time at once and stops the toggling.
        click(R.id.play);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        AppRunner.idleFor(500);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuShowToastsAndAreKept() throws Exception
    {
        open();

        // The shuffle indicator toggles the mode and answers with a toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        // Turned off from the menu, then on again with the indicator, so SHUFFLE is the mode kept
        // for the reopen below.
        click(R.id.indicator_shuffle);

        // Each repeat click moves OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast per step.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        // The menu sets ALL_TRACKS directly, the value expected to be kept.
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // the screen opened anew, with a new service, builds its playlist with the kept modes
        open();
        // Both modes come back on the new service, so they are read from storage rather than from
        // the old service.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The repeat mode is kept under REPEAT_MODE as the enum's name, in the preferences file
        // named here.
        assertEquals("ALL_TRACKS", screen.getSharedPreferences(
            "com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
    }

    /**
     * Another screen opened from home while a track plays (Audio622008, whose playlist is ready
     * before the service connects) leaves that track playing.
     */
    @Test
    public void anotherScreenOpenedWhileATrackPlaysLeavesItPlaying() throws Exception
    {
        open();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Row 1, Voice, is playing before the other screen opens.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        runner.runServices();

        // The other screen is opened as from the home screen, and runServices lets it connect to
        // the service.
        ActivityController<Audio622008> other = AppRunner.openFromHome(Audio622008.class);
        runner.runServices();

        assertTrue(service.isPlaying());
        assertEquals("Voice", service.getCurrentItem().title);
        // close() handles only the controller field, so this screen is destroyed here.
        other.pause().stop().destroy();
    }

    @Test
    public void goToCurrentTrackMenuItemAnswersWithAToast() throws Exception
    {
        open();

        menu(R.id.goto_current_track);

        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A screen launched to play a given track (Audio622130, 622131, 622135, 622368, 622388,
     * 622406), stopped there, then rotated, stays stopped: only a fresh launch plays that track.
     */
    @Test
    public void aStoppedLaunchTrackIsNotPlayedAgainAfterRotation() throws Exception
    {
        // Each listed screen runs the same launch, stop and recreate steps on its own runner and
        // service.
        for (Class<? extends Activity> type : Arrays.asList(Audio622130.class, Audio622131.class, Audio622135.class,
            Audio622368.class, Audio622388.class, Audio622406.class))
        {
            // controller is never set in this test, so close() only destroys the previous
            // iteration's service.
            close();
            runner = new AppRunner();
            ActivityController<? extends Activity> other = Robolectric.buildActivity(type,
                new Intent().setClassName("com.mivorio.dev731714.app796868", type.getName()).putExtra("AutoPlayTrack", 1)).setup();
            runner.runServices();
            service = runner.service(AudioService.class);
            // The screen's class name is the failure message, so a failure names the screen at
            // fault.
            assertEquals(type.getSimpleName(), 1, service.getPlaylist().getCurrentIndex());
            shadowOf(other.get()).clickMenuItem(R.id.stop);
            runner.runServices();

            // recreate() rebuilds the activity with the same intent, as a rotation does. The extra
            // is still there, yet the track must stay stopped.
            other.recreate();
            runner.runServices();
            assertTrue(type.getSimpleName(), service.isStopped());
            // Destroying the screen here releases its receivers before the next iteration.
            other.pause().stop().destroy();
        }
    }
}
