package com.mivorio.dev731714.app796868;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files dir, registers the map under that name
 * (AudioCacheService.putCacheMap) and answers LOADED, FILE_NOT_FOUND or ERROR by local broadcast.
 * The answer carries the request's extras, MERGE_AND_DELETE included.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.FILENAME");
        String result;
        try
        {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "com.mivorio.dev731714.app796868.AudioCacheLoader.broadcast.LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "com.mivorio.dev731714.app796868.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "com.mivorio.dev731714.app796868.AudioCacheLoader.broadcast.ERROR";
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            result = "com.mivorio.dev731714.app796868.AudioCacheLoader.broadcast.ERROR";
        }

        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
