/*
 * Drives four screens through their real list and long-press menu, waiting on the screen's own
 * lookup task instead of polling. Each test opens one screen with a new runner and reads dialogs,
 * toasts and service state after the main looper is idled. The stream test starts a local
 * StreamServer whose status page the screen cannot read. It checks that the failure is answered
 * once with a toast and that a second request skips the status fetch. close runs after every test:
 * it stops the server, then destroys the screen and its service only if a screen was opened.
 */
package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Branches of the screens Audio622135 to Audio622385 that the first screen lacks: a file's title
 * tag names the track in the info dialog (Audio622141, as its four-string tag listeners in
 * Audio622135, 622371, 622379 and 622385), Audio622368 answers an unreadable stream status with a
 * toast instead of the info dialog, and Audio622385 plays nothing until a row is tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio622135To622385Test
{
    /**
     * The server stays null except in the stream test, which is why close checks it.
     */
    private AppRunner runner;
    private ActivityController<? extends MivorioActivity> controller;
    private StreamServer server;

    private MivorioActivity open(Class<? extends MivorioActivity> screen) throws Exception
    {
        // Each test calls open only once, so nothing earlier has to be closed here.
        runner = new AppRunner();
        controller = Robolectric.buildActivity(screen).setup();
        runner.runServices();
        return controller.get();
    }

    @After
    public void close()
    {
        // Stopped first, so the screen's teardown does not depend on the server answering.
        if (server != null)
            server.stop();
        if (controller != null)
        {
            controller.pause().stop().destroy();
            // Guarded by the controller check because the runner is set only when a screen was
            // opened.
            runner.service(AudioService.class).onDestroy();
        }
    }

    /** Long-presses the row, picks "Track info" and waits for the lookup to end. */
    private Dialog trackInfo(MivorioActivity screen, int position) throws Exception
    {
        // The row's view exists only once it is laid out, so the list is scrolled to it and the
        // looper idled before findViewByPosition, which would otherwise return null.
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.scrollToPosition(position);
        AppRunner.idle();
        recycler.getLayoutManager().findViewByPosition(position).performLongClick();
        // The long press opens the context menu as a framework AlertDialog whose list holds the
        // entries; the track info entry is found by its text, not by a fixed index.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int index = 0;
        while (!screen.getString(R.string.audio_context_menu_track_info).equals(menu.getItemAtPosition(index).toString()))
            index++;
        shadowOf(menu).performItemClick(index);

        // Only Audio622368 goes through this helper, so the cast holds; the task is null when no
        // lookup was started, for example when the answer needs no fetch.
        TrackInfoTask task = ((Audio622368) screen).currentTask;
        if (task != null)
            task.get();
        AppRunner.idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void fileTitleTagNamesTheTrackInItsInfo() throws Exception
    {
        // Robolectric's retriever reads no audio: voice.ogg is given its tags for its place in the
        // app's package, whichever descriptor the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // The transform is set before the screen opens, so the descriptors it opens are already
        // keyed as "asset at " plus their offset.
        MivorioActivity screen = open(Audio622141.class);
        AssetFileDescriptor voice = screen.getAssets().openFd("voice.ogg");
        // With the transform set, this three-argument source becomes the same "asset at " key as
        // the screen's descriptor.
        DataSource source = DataSource.toDataSource(voice.getFileDescriptor(), voice.getStartOffset(), voice.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "A Spoken Sentence");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "eSpeak NG");

        // Selects row 1 with group 6 directly, skipping the long-press menu.
        screen.onContextItemSelected(new RoboMenu(screen).add(6, 1, 0, ""));
        ((Audio622141) screen).currentTask.get();
        // Runs the result the finished task posted, which shows the dialog.
        AppRunner.idle();

        android.support.v7.app.AlertDialog info = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Title and artist come from the seeded tags, while the description comes from the
        // playlist; only visible texts are listed, in layout order.
        assertEquals("[Track info, A Spoken Sentence, Artist, eSpeak NG, Description, A spoken sentence, OK]",
            AppRunner.visibleTexts(info.getWindow().getDecorView()).toString());
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void unreadableStreamStatusShowsTheToastAndIsNotAskedAgain() throws Exception
    {
        // The server listens on the base the app's resources name, which is the address the stream
        // row reaches.
        server = StreamServer.start(RuntimeEnvironment.getApplication().getString(R.string.stream_server_base));
        // The page has no status the screen can read, which drives the failure branch.
        server.statusPage = "<html><body>No status here</body></html>";
        MivorioActivity screen = open(Audio622368.class);

        Dialog shown = trackInfo(screen, 3);
        // The latest dialog here can be the framework menu dialog, so the check is that it is not
        // the support AlertDialog the info uses.
        assertFalse(shown instanceof android.support.v7.app.AlertDialog);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals("http://127.0.0.1:8731/live", ((Audio622368) screen).lastBadHtml);

        // the stream whose status failed opens the info dialog with the track alone, unasked
        shown = trackInfo(screen, 3);
        // This time the info dialog shows, with the track's own title and description and no
        // artist line.
        assertTrue(shown instanceof android.support.v7.app.AlertDialog);
        assertEquals("[Track info, Live tone, Description, A live stream, OK]",
            AppRunner.visibleTexts(shown.getWindow().getDecorView()).toString());
        // Still one request after two lookups, so the failed stream was not fetched again.
        assertEquals(1, server.statusRequests.get());
    }

    @Test
    public void openingPlaysNothingUntilARowIsTapped() throws Exception
    {
        // Four rows are listed, and opening the screen leaves the service stopped.
        MivorioActivity screen = open(Audio622385.class);
        AudioService service = runner.service(AudioService.class);
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertEquals(4, recycler.getAdapter().getItemCount());
        assertTrue(service.isStopped());

        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Runs the play command the tap sent, so the service is playing the tapped row's track,
        // "Voice".
        runner.runServices();

        assertTrue(service.isPlaying());
        assertEquals("Voice", service.getCurrentItem().title);
    }
}
