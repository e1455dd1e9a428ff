/*
 * Exercises the download cache service against a StreamServer started on the app's configured base
 * address. Each test takes the service from a new runner, selects the shared cache file and
 * records every ERROR and DELETED local broadcast in arrival order. Tests queue, cancel or delete
 * downloads, or merge an older cache file, then run the services or poll with waitFor. They check
 * the item's state, whether the file exists on disk and which broadcasts came. The save test also
 * clears the in-memory map, so a second service has to read the saved file back.
 */
package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev731714.app796868.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The cache's rules against the stand-in media server: a failed download, a deleted file, and the
 * cache map saved to and read back from its files.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * The same name is selected on the service, looked up with getFileStreamPath and cleared
     * through putCacheMap, so the three refer to one saved cache.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private Application app;
    private AppRunner runner;
    private StreamServer server;
    private AudioCacheService service;
    private String toneUrl;
    /**
     * Filled by the receiver in arrival order; the tests read its first entry, its last entry or
     * whether it is empty.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        runner = new AppRunner();
        // A new server per test, stopped in tearDown.
        server = StreamServer.start(app.getString(R.string.stream_server_base));
        toneUrl = app.getString(R.string.stream_server_base) + "/tone.wav";

        // selected as the screen does once bound
        service = runner.service(AudioCacheService.class);
        // The file is selected before the services run, so the load it starts finishes before any
        // download is queued.
        service.selectFile(CACHE_FILE);
        runner.runServices();

        IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.ERROR");
        filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
        // With this category the filter also matches broadcasts that carry CATEGORY_DEFAULT; ones
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    @Test
    public void failedDownloadReportsError() throws Exception
    {
        // the status page is text/html, which the cache does not accept as audio
        String url = app.getString(R.string.stream_server_base) + "/7.html";

        // Queuing only schedules the download; runServices performs it.
        service.queueDownload(url);
        runner.runServices();

        // The failure leaves the item in ERROR, not cached, and with no partial file on disk.
        assertEquals(CacheState.ERROR, service.getCacheItem(url).state);
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        // The last broadcast is taken because the error is the most recent one sent.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(url, error.getStringExtra("com.mivorio.dev731714.app796868.extra.FILE"));
        String message = error.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
        assertTrue(message, message.contains("text/html"));
    }

    @Test
    public void trackAlreadyInCacheLeavesNoDownloadNotification() throws Exception
    {
        // Once the first download ends the service has left the foreground.
        service.queueDownload(toneUrl);
        runner.runServices();
        assertTrue(shadowOf(service).isForegroundStopped());

        // the second request finds the file in the cache and downloads nothing
        assertTrue(service.queueDownload(toneUrl));
        // The repeat request is expected to return true and to leave the service out of the
        // foreground.
        runner.runServices();

        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelledDownloadReportsNoError() throws Exception
    {
        // The cancel comes before the services run, so the download never starts and there is no
        // ERROR broadcast.
        service.queueDownload(toneUrl);
        service.cancelDownload(toneUrl);
        runner.runServices();

        assertTrue(broadcasts.toString(), broadcasts.isEmpty());
    }

    @Test
    public void deletedFileResetsState() throws Exception
    {
        service.queueDownload(toneUrl);
        runner.runServices();
        File file = new File(service.getFilePath(toneUrl));
        assertTrue(file.exists());

        // Deleting returns at once; the file removal and the DELETED broadcast come from
        // background work, hence the wait.
        assertTrue(service.deleteCachedFile(toneUrl));
        waitFor(() -> !broadcasts.isEmpty());

        assertTrue(broadcasts.get(0).getAction().endsWith(".DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(toneUrl));
        // After deletion the item is back in READY, no longer DOWNLOADED.
        assertEquals(CacheState.READY, service.getCacheItem(toneUrl).state);
    }

    @Test
    public void cacheSurvivesSaveAndLoad() throws Exception
    {
        service.queueDownload(toneUrl);
        runner.runServices();
        // Kept so the reloaded item can be shown to point at the same file.
        String fileName = service.getFileName(toneUrl);
        // the last download ending saved the cache
        assertTrue(app.getFileStreamPath(CACHE_FILE).exists());

        // a new process: the maps in memory are gone
        service.onDestroy();
        // Clearing the map stored under this name forces the new service to rebuild it from the
        // saved file.
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        // Created on its own, not through the runner, as a fresh instance.
        AudioCacheService reloaded = Robolectric.buildService(AudioCacheService.class).create().get();
        reloaded.selectFile(CACHE_FILE);
        runner.runServices();

        CacheItem item = reloaded.getCacheItem(toneUrl);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertEquals(fileName, item.fileName);
    }

    @Test
    public void screenCacheFileIsMergedAndDeleted() throws Exception
    {
        // a cache the screen saved under its own name before the shared file existed
        AudioCacheMap screenMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        // Builds an item in the form a finished download has: a file name, the cached flag and
        // DOWNLOADED.
        screenMap.setFileName(toneUrl, "tone.wav");
        screenMap.setCached(toneUrl, true);
        screenMap.setStatus(toneUrl, CacheState.DOWNLOADED);
        screenMap.save(app, "Audio316201_cache.dat");

        service.loadAndMerge("Audio316201_cache.dat");
        runner.runServices();
        // The old file is removed in the background after the merge, so the test waits until it is
        // gone.
        waitFor(() -> !app.getFileStreamPath("Audio316201_cache.dat").exists());

        assertTrue(service.isCached(toneUrl));
        assertEquals("tone.wav", service.getFileName(toneUrl));
        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(toneUrl).state);
    }

    /**
     * For AsyncTask work: it runs on a worker thread and posts its result to the main looper.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // Five seconds at most, checking every 10 ms and idling the main looper between checks so
        // posted results can land.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(10);
            AppRunner.idle();
        }
    }
}
