package com.mivorio.dev731714.app796868;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService has selected:
 * SET_DOWNLOADED marks KEY as downloaded to PATH in the map of AUDIO_CACHE_FILENAME (the one
 * registered under that name, else the one on disk, else a new one) and writes that file. It
 * answers SAVED or ERROR by local broadcast, carrying the request's extras (AUTOPLAY and
 * AUTOPLAY_INTENT included). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        startForeground(R.id.audio_cache_notification,
            new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());

        String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.AUDIO_CACHE_FILENAME");
        String sourceURI = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.PATH");
        String result = "com.mivorio.dev731714.app796868.AudioCacheUpdater.broadcast.ERROR";
        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
            {
                try
                {
                    map = AudioCacheMap.load(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            map.setFileName(sourceURI, new File(path).getName());
            map.setCached(sourceURI, true);
            map.setStatus(sourceURI, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
            result = "com.mivorio.dev731714.app796868.AudioCacheUpdater.broadcast.SAVED";
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
