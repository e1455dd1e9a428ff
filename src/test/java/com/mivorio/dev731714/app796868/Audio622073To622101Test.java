package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Rules of the screens Audio622073 to Audio622101 that the first screen lacks: a file's title tag
 * naming the track in the info dialog (Audio622080), and a shared track described by its genre
 * (Audio622073) or its details (Audio622083). Audio622083 also shows how a screen lets go of its
 * player when it is left: a bind still pending and the blinking of a paused track's elapsed time.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio622073To622101Test
{
    private ActivityController<? extends Activity> controller;

    private Activity open(Class<? extends Activity> type) throws Exception
    {
        AppRunner runner = new AppRunner();
        controller = Robolectric.buildActivity(type).setup();
        runner.runServices();
        return controller.get();
    }

    @After
    public void close()
    {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    private static AudioItem item(Activity screen, int position)
    {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        return (AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(position);
    }

    /** Picks "Track info" for a row and returns what the info dialog shows once the tags are read. */
    private static String trackInfo(Activity screen, int position) throws Exception
    {
        AlertDialog info = AppRunner.trackInfo(screen, position);
        String texts = AppRunner.visibleTexts(info.getWindow().getDecorView()).toString();
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return texts;
    }

    @Test
    public void fileTitleTagNamesTheTrackInItsInfo() throws Exception
    {
        // Robolectric's retriever reads no audio: voice.ogg is given a title tag for its place in
        // the app's package, whichever descriptor the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        Activity screen = open(Audio622080.class);
        AssetFileDescriptor voice = screen.getAssets().openFd("voice.ogg");
        DataSource source = DataSource.toDataSource(voice.getFileDescriptor(), voice.getStartOffset(), voice.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "A Spoken Sentence");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "eSpeak NG");

        assertEquals("[Track info, A Spoken Sentence, Artist, eSpeak NG, Description, A spoken sentence, OK]",
            trackInfo(screen, 1));
        close();
        controller = null;
        // a file without a title tag keeps the playlist's title
        assertEquals("[Track info, Beep, Description, A short beep, OK]", trackInfo(open(Audio622080.class), 0));
    }

    @Test
    public void sharedTrackIsDescribedByItsGenre() throws Exception
    {
        Activity screen = open(Audio622073.class);
        AudioItem beep = item(screen, 0);
        beep.artist = "Ann";
        beep.genre = "Jazz";

        screen.onContextItemSelected(new RoboMenu(screen).add(4, 0, 0, ""));

        assertEquals("Listening to Beep (Ann, Jazz)", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharedTrackIsDescribedByAlbumArtistAndDetails() throws Exception
    {
        Activity screen = open(Audio622083.class);
        AudioItem beep = item(screen, 0);
        beep.artist = "Ann";
        beep.album = "Signals";
        beep.details = "Live";

        screen.onContextItemSelected(new RoboMenu(screen).add(4, 0, 0, ""));

        assertEquals("Listening to Beep (Signals, Ann, Live)",
            shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A screen left before its player connection arrives keeps no binding and binds on return. */
    @Test
    public void screenLeftBeforeItsPlayerConnectsUnbindsItAndBindsAgainOnReturn() throws Exception
    {
        AppRunner runner = new AppRunner();
        // left before the service connections arrive
        controller = Robolectric.buildActivity(Audio622083.class).create().start().postCreate(null).resume();
        controller.pause().stop();
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());

        controller.restart().resume().visible();
        runner.runServices();
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        controller.get().findViewById(R.id.pause).performClick();
        runner.runServices();
        assertTrue(runner.service(AudioService.class).isPaused());
    }

    /** A paused track's elapsed time shows steadily while the screen is away and blinks on return. */
    @Test
    public void pausedElapsedTimeStopsBlinkingWhenTheScreenIsLeftAndBlinksAgainOnReturn() throws Exception
    {
        AppRunner runner = new AppRunner();
        controller = Robolectric.buildActivity(Audio622083.class).setup();
        runner.runServices();
        View elapsed = controller.get().findViewById(R.id.time_current);
        controller.get().findViewById(R.id.pause).performClick();
        runner.runServices();
        AppRunner.idleFor(500);
        assertEquals(View.INVISIBLE, elapsed.getVisibility());

        controller.pause().stop();
        AppRunner.idleFor(500);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        AppRunner.idleFor(500);
        assertEquals(View.VISIBLE, elapsed.getVisibility());

        controller.restart().resume();
        runner.runServices();
        AppRunner.idleFor(500);
        int shown = elapsed.getVisibility();
        AppRunner.idleFor(500);
        assertNotEquals(shown, elapsed.getVisibility());
    }
}
