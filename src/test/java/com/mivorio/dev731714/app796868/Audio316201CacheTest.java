/*
 * Exercises Audio316201's download cache with Robolectric, using the real AudioCacheService
 * started through AppRunner. Before each test, a StreamServer serves the tracks at the app's
 * stream_server_base, the screen is built, and its services are run. The shared download() step
 * picks "Download" on the Tone row and checks the item is QUEUED with a "Downloading" foreground
 * notification. It then runs the services so the download completes. Tests then check the file on
 * disk, the row's state text, deleting, the sync after the file vanishes, and which long-press
 * entries each row offers.
 */
package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.support.v7.widget.RecyclerView;

import com.mivorio.dev731714.app796868.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Caching on the first screen: its remote track ("Tone", row 2) downloads into the cache from the
 * row's long-press menu, with the download notification, plays once downloaded, and is deleted;
 * its row shows the cache state, which the screen's sync corrects when the file is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio316201CacheTest
{
    /**
     * Adapter position of the Tone row, the screen's remote track.
     */
    private static final int TONE = 2;

    private AppRunner runner;
    private StreamServer server;
    private ActivityController<Audio316201> controller;
    private AudioCacheService cacheService;
    private String toneUrl;

    @Before
    public void setUp() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The server listens at the same base string toneUrl is built from, so the cache service
        // fetches from this server.
        server = StreamServer.start(app.getString(R.string.stream_server_base));
        // The cache is keyed by full URL: base plus "/tone.wav".
        toneUrl = app.getString(R.string.stream_server_base) + "/tone.wav";
        runner = new AppRunner();
        // The service instance is taken from the runner here, so every assertion reads the same
        // cache state.
        cacheService = runner.service(AudioCacheService.class);
        controller = Robolectric.buildActivity(Audio316201.class).setup();
        // Runs the services the screen started while it was set up, before any test step.
        runner.runServices();
    }

    @After
    public void tearDown()
    {
        // Stops the server so the next test can start its own at the same base.
        server.stop();
    }

    @Test
    public void downloadFromContextMenuReachesDownloaded() throws Exception
    {
        download();

        CacheItem item = cacheService.getCacheItem(toneUrl);
        // DOWNLOADED state and the downloaded flag are checked separately, since both are read
        // from the CacheItem.
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        // The cached file must hold exactly the bytes the server sends for the tone.
        assertArrayEquals(StreamServer.tone(),
            Files.readAllBytes(new File(cacheService.getFilePath(toneUrl)).toPath()));
        // Once the download finishes, the service has left the foreground.
        assertTrue(shadowOf(cacheService).isForegroundStopped());
        assertEquals("Downloaded", rowState(TONE));
    }

    @Test
    public void removedFileResetsRowState() throws Exception
    {
        download();
        // assertTrue makes the test fail if the file was never there. Any later state change then
        // comes from the sync, not from a missing download.
        assertTrue(new File(cacheService.getFilePath(toneUrl)).delete());

        // back on the screen, the sync checks the cache against the files on disk
        controller.pause().stop().start().resume();
        // The row is read only after the cache service stops reporting the URL as cached.
        AudioCacheServiceTest.waitFor(() -> !cacheService.isCached(toneUrl));

        // An empty state text is what a row that is not cached shows.
        assertEquals("", rowState(TONE));
    }

    @Test
    public void deleteFromContextMenuRemovesTheDownload() throws Exception
    {
        download();
        File file = new File(cacheService.getFilePath(toneUrl));

        // Deleting goes through the same long-press menu as downloading.
        AppRunner.pickFromContextMenu(controller.get(), TONE, "Delete download");
        AudioCacheServiceTest.waitFor(() -> !cacheService.isCached(toneUrl));

        assertFalse(file.exists());
        assertEquals("", rowState(TONE));
    }

    @Test
    public void downloadAndPlayFromContextMenuPlaysTheDownloadedTrack() throws Exception
    {
        AppRunner.pickFromContextMenu(controller.get(), TONE, "Download and play");
        // A single run of the services both finishes the download and starts playback.
        runner.runServices();

        assertTrue(cacheService.isCached(toneUrl));
        AudioService player = runner.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Tone", player.getCurrentItem().title);
    }

    /** Each entry is offered where its handler acts: the screen plays its first row, Beep. */
    @Test
    public void contextMenuOffersTheEntriesThatActOnTheRow() throws Exception
    {
        Audio316201 screen = controller.get();
        // Row 0, Beep, is the track playing since the screen opened.
        List<String> beep = AppRunner.contextMenu(screen, 0);
        // Takes the entries after "Share" and requires exactly these four, in this order.
        assertEquals(Arrays.asList("Play", "Pause", "Stop", "Play from the start"),
            beep.subList(beep.indexOf("Share") + 1, beep.size()));
        // Row 1 is not the playing track, so it offers no Pause.
        assertFalse(AppRunner.contextMenu(screen, 1).contains("Pause"));
        // Row 3 offers no Download; the ringtone test treats that row as a live stream.
        assertFalse(AppRunner.contextMenu(screen, 3).contains("Download"));
        List<String> tone = AppRunner.contextMenu(screen, TONE);
        // The whole menu is the failure message, so a missing entry shows what was offered
        // instead.
        assertTrue(tone.toString(), tone.containsAll(Arrays.asList("Download", "Download and play")));
        // Before a download there is nothing to delete.
        assertFalse(tone.contains("Delete download"));

        download();
        // After a download, the row also offers cancel, delete and playing from the start.
        assertTrue(AppRunner.contextMenu(screen, TONE).containsAll(
            Arrays.asList("Cancel download", "Delete download", "Play from the start")));
    }

    /**
     * Context menu "Download" on the Tone row, with the notification it shows, then the
     * downloader and the cache services run.
     */
    private void download() throws Exception
    {
        AppRunner.pickFromContextMenu(controller.get(), TONE, "Download");

        // The QUEUED state can only be seen before runServices, which moves the download on.
        assertEquals(CacheState.QUEUED, cacheService.getCacheItem(toneUrl).state);
        Notification notification = shadowOf(cacheService).getLastForegroundNotification();
        assertEquals("Downloading", shadowOf(notification).getContentTitle());

        // Runs the downloader and cache services until the queued download is done.
        runner.runServices();
    }

    private String rowState(int position)
    {
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        // The RecyclerView binds no view holders until it is measured and laid out. Without this,
        // findViewHolderForAdapterPosition would return null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        return ((android.widget.TextView) holder.itemView.findViewById(R.id.row_state)).getText().toString();
    }
}
