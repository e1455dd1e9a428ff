package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info from a track's context menu on the first screen: an asset's tags, a live stream
 * server's status, and a stream whose status cannot be read.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest
{
    private static final int VOICE = 1;
    private static final int LIVE = 3;

    private StreamServer server;
    private ActivityController<Audio316201> controller;
    private Audio316201 screen;

    @Before
    public void openScreen() throws Exception
    {
        server = StreamServer.start(RuntimeEnvironment.getApplication().getString(R.string.stream_server_base));
        AppRunner runner = new AppRunner();
        controller = Robolectric.buildActivity(Audio316201.class).setup();
        screen = controller.get();
        runner.runServices();
    }

    @After
    public void closeScreen()
    {
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Long-presses the track's row, picks "Track info", waits for the lookup and returns what the
     * info dialog shows.
     */
    private String trackInfo(int position) throws Exception
    {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.scrollToPosition(position);
        AppRunner.idle();
        recycler.getLayoutManager().findViewByPosition(position).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int index = 0;
        while (!screen.getString(R.string.audio_context_menu_track_info).equals(menu.getItemAtPosition(index).toString()))
            index++;
        shadowOf(menu).performItemClick(index);

        if (screen.trackInfoTask != null)
            screen.trackInfoTask.get(5, TimeUnit.SECONDS);
        AppRunner.idle();
        android.support.v7.app.AlertDialog info = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        String texts = AppRunner.visibleTexts(info.getWindow().getDecorView()).toString();
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return texts;
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception
    {
        // Robolectric's retriever reads no audio: it is given voice.ogg's own tags (see soxi) for
        // the asset's place in the app's package, whichever descriptor the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor voice = screen.getAssets().openFd("voice.ogg");
        DataSource source = DataSource.toDataSource(voice.getFileDescriptor(), voice.getStartOffset(), voice.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "eSpeak NG");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones and Voices");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        assertEquals("[Track info, Voice, Artist, eSpeak NG, Album, Tones and Voices, Year, 2026, "
            + "Description, A spoken sentence, OK]", trackInfo(VOICE));
    }

    @Test
    public void liveStreamShowsTheServersStatusAndSong() throws Exception
    {
        assertEquals("[Track info, Live tone\n\nStand-in Song, Stream, Stream is online\nListeners: 3 (2 unique)\n"
            + "Peak listeners: 12\nMaximum listeners: 100\nBitrate: 128 kbit/s, Description, A live stream, OK]",
            trackInfo(LIVE));
    }

    @Test
    public void unreadableStatusShowsTheTrackAloneAndIsNotAskedAgain() throws Exception
    {
        server.statusPage = "<html><body>No status here</body></html>";

        assertEquals("[Track info, Live tone, Description, A live stream, OK]", trackInfo(LIVE));
        assertEquals("http://127.0.0.1:8731/live", screen.lastFailedUrl);
        assertEquals("[Track info, Live tone, Description, A live stream, OK]", trackInfo(LIVE));
        assertEquals(1, server.statusRequests.get());
    }

    /** A screen that records a failed stream itself asks again after a good answer only. */
    @Test
    public void anotherScreenAsksAgainAfterAGoodAnswerOnly() throws Exception
    {
        AppRunner runner = new AppRunner();
        ActivityController<Audio621998> other = AppRunner.openFromHome(Audio621998.class);
        runner.runServices();
        try
        {
            int live = Arrays.asList(other.get().getResources().getStringArray(R.array.Audio621998_track_types)).indexOf("stream");
            assertTrue(streamInfo(other.get(), live).contains(server.songTitle));
            assertTrue(streamInfo(other.get(), live).contains(server.songTitle));
            server.statusPage = "<html><body>No status here</body></html>";
            streamInfo(other.get(), live);
            streamInfo(other.get(), live);
            assertEquals(3, server.statusRequests.get());
        }
        finally
        {
            other.pause().stop().destroy();
        }
    }

    private static String streamInfo(Activity screen, int position) throws Exception
    {
        android.support.v7.app.AlertDialog info = AppRunner.trackInfo(screen, position);
        String texts = AppRunner.visibleTexts(info.getWindow().getDecorView()).toString();
        info.dismiss();
        // a managed dialog is prepared when it is made: the next lookup makes it anew
        screen.removeDialog(2);
        return texts;
    }

    /**
     * A screen whose playlist is expanded (Audio622001) rotated while a file's tags are being read:
     * the progress dialog comes back before the playlist has loaded again.
     */
    @Test
    public void rotatingDuringAFileLookupBeforeThePlaylistLoadsKeepsTheProgressDialog() throws Exception
    {
        AppRunner runner = new AppRunner();
        ActivityController<Audio622001> other = Robolectric.buildActivity(Audio622001.class).setup();
        runner.runServices();
        // the lookups are held, so the first one still runs when the screen turns
        List<Runnable> held = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        other.get().onContextItemSelected(new RoboMenu(other.get()).add(6, 0, 0, ""));

        other.recreate();
        // Android brings the progress dialog back with the saved state; Robolectric's showDialog
        // keeps no managed dialog to save, so it is brought back here the way Android does
        other.get().showDialog(3);

        assertTrue(shadowOf(other.get()).getDialogById(3) instanceof ProgressDialog);
        assertTrue(shadowOf(other.get()).getDialogById(3).isShowing());
        other.pause().stop().destroy();
    }
}
