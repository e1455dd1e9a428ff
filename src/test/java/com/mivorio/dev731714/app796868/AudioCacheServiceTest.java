package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev731714.app796868.CacheItem.CacheState;
import com.mivorio.dev731714.app796868.stubs.AudioFileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache jobs against a stand-in audio host: download into the cache, a failed download, a
 * deleted file, and the cache map saved to and read back from its files.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final File BEEP = new File("src/main/assets/beep.wav");

    private Application app;
    private AudioFileServer server;
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver broadcastRecorder = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent);
        }
    };
    private final List<ServiceController<AudioCacheService>> cacheServices =
        new ArrayList<ServiceController<AudioCacheService>>();

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        server = new AudioFileServer(BEEP.getParentFile());
        IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.ERROR");
        filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
        filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(broadcastRecorder, filter);
    }

    @After
    public void tearDown()
    {
        server.stop();
        // LocalBroadcastManager and the cache maps are static and outlive the test
        LocalBroadcastManager.getInstance(app).unregisterReceiver(broadcastRecorder);
        for (ServiceController<AudioCacheService> controller : cacheServices)
            controller.destroy();
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        AudioCacheService.putCacheMap("Audio316201_cache.dat", null);
    }

    @Test
    public void downloadFromServerReachesDownloaded() throws Exception
    {
        ServiceController<AudioCacheService> controller = startCacheService();
        AudioCacheService service = controller.get();
        String url = server.url("beep.wav");

        assertTrue(service.queueDownload(url));
        assertEquals(CacheState.QUEUED, service.getCacheItem(url).state);
        runStartedServices();

        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertArrayEquals(Files.readAllBytes(BEEP.toPath()),
            Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertEquals(service.getFilePath(url),
            lastBroadcast("DOWNLOADED").getStringExtra("com.mivorio.dev731714.app796868.extra.TO_PATH"));
        // the download notification went away with the last pending download
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadReportsError() throws Exception
    {
        AudioCacheService service = startCacheService().get();
        String url = server.url("missing.wav");

        service.queueDownload(url);
        runStartedServices();

        assertEquals(CacheState.ERROR, service.getCacheItem(url).state);
        assertFalse(service.isCached(url));
        String message = lastBroadcast("ERROR").getStringExtra("com.mivorio.dev731714.app796868.extra.FILE");
        assertTrue(message, message.contains("404"));
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void deletedFileResetsState() throws Exception
    {
        AudioCacheService service = startCacheService().get();
        String url = server.url("beep.wav");
        service.queueDownload(url);
        runStartedServices();
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        assertTrue(service.deleteCachedFile(url));
        waitForBroadcast("DELETED");

        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        assertEquals(CacheState.READY, service.getCacheItem(url).state);
    }

    @Test
    public void cacheSurvivesSaveAndLoad() throws Exception
    {
        ServiceController<AudioCacheService> controller = startCacheService();
        AudioCacheService service = controller.get();
        String url = server.url("beep.wav");
        service.queueDownload(url);
        runStartedServices();
        String fileName = service.getFileName(url);
        // the last download ending saved the cache
        assertTrue(app.getFileStreamPath(CACHE_FILE).exists());
        controller.destroy();
        cacheServices.remove(controller);
        AudioCacheService.putCacheMap(CACHE_FILE, null);

        AudioCacheService reloaded = startCacheService().get();

        CacheItem item = reloaded.getCacheItem(url);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertEquals(fileName, item.fileName);
    }

    @Test
    public void screenCacheFileIsMergedAndDeleted() throws Exception
    {
        // a cache the screen saved under its own name before the shared file existed
        AudioCacheMap screenMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        String url = server.url("beep.wav");
        screenMap.setFileName(url, "beep.wav");
        screenMap.setCached(url, true);
        screenMap.setStatus(url, CacheState.DOWNLOADED);
        screenMap.save(app, "Audio316201_cache.dat");

        AudioCacheService service = startCacheService().get();
        service.loadAndMerge("Audio316201_cache.dat");
        runStartedServices();
        waitForCondition(() -> !app.getFileStreamPath("Audio316201_cache.dat").exists());

        assertTrue(service.isCached(url));
        assertEquals("beep.wav", service.getFileName(url));
        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(url).state);
    }

    /**
     * Creates the service and selects the shared cache file, as the screen does once bound.
     */
    private ServiceController<AudioCacheService> startCacheService() throws Exception
    {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        cacheServices.add(controller);
        controller.get().selectFile(CACHE_FILE);
        runStartedServices();
        return controller;
    }

    /**
     * Robolectric only records startService: run each recorded IntentService's work here, then
     * deliver its local broadcasts, until nothing more was started.
     */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception
    {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(serviceClass))
            {
                ServiceController<? extends IntentService> controller =
                    Robolectric.buildService((Class<? extends IntentService>) serviceClass, intent).create();
                IntentService service = controller.get();
                if (service instanceof FileDownloader)
                    ((FileDownloader) service).onHandleIntent(intent);
                else if (service instanceof AudioCacheSaver)
                    ((AudioCacheSaver) service).onHandleIntent(intent);
                else if (service instanceof AudioCacheLoader)
                    ((AudioCacheLoader) service).onHandleIntent(intent);
                else if (service instanceof AudioCacheUpdater)
                    ((AudioCacheUpdater) service).onHandleIntent(intent);
                controller.destroy();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent lastBroadcast(String name)
    {
        for (int i = broadcasts.size() - 1; i >= 0; i--)
        {
            if (broadcasts.get(i).getAction().endsWith(".broadcast." + name))
                return broadcasts.get(i);
        }
        throw new AssertionError("no " + name + " broadcast in " + broadcasts);
    }

    private void waitForBroadcast(String name) throws Exception
    {
        waitForCondition(() ->
        {
            for (Intent intent : broadcasts)
            {
                if (intent.getAction().endsWith(".broadcast." + name))
                    return true;
            }
            return false;
        });
    }

    /**
     * For AsyncTask work: it runs on a worker thread and posts its result to the main looper.
     */
    private void waitForCondition(java.util.concurrent.Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
