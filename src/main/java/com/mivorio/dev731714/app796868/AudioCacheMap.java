package com.mivorio.dev731714.app796868;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file: a CacheItem per source URI. Every change of an item's
 * state or downloaded flag is reported to statusListener. A map is saved as JSON to a file in the
 * app's files dir (AudioCacheSaver, AudioCacheUpdater) and read back by AudioCacheLoader.
 */
public class AudioCacheMap
{
    public interface FileDeleteListener
    {
        void onFileDeleted(String sourceURI, String path, boolean success);
    }

    /**
     * Stands for "no map yet"; AudioCacheService swaps it for a fresh map when it starts.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    FileDeleteListener deleteListener;
    PlaylistLoadTask.StatusListener statusListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener)
    {
        this.items = new ConcurrentHashMap<String, CacheItem>(capacity);
        this.deleteListener = deleteListener;
    }

    /**
     * The folder that downloaded tracks are kept in, the same for every map.
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.mivorio.dev731714.app796868/files/audio_cache").getPath();
    }

    /**
     * A file name that belongs to this URI alone: its hash, then the name the URL suggests, e.g.
     * "5d1e4a02_ep12.mp3".
     */
    public String createFileName(String sourceURI)
    {
        return Integer.toHexString(sourceURI.hashCode()) + "_"
            + URLUtil.guessFileName(sourceURI, null, null);
    }

    public boolean contains(String sourceURI)
    {
        return (sourceURI != null) && items.containsKey(sourceURI);
    }

    /**
     * The item itself, not a copy; an empty item for a URI the map does not hold.
     */
    public CacheItem getItem(String sourceURI)
    {
        CacheItem item = (sourceURI != null) ? items.get(sourceURI) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String sourceURI)
    {
        return getItem(sourceURI).state;
    }

    public boolean isCached(String sourceURI)
    {
        return getItem(sourceURI).downloaded;
    }

    public String getFileName(String sourceURI)
    {
        return getItem(sourceURI).fileName;
    }

    /**
     * The full path of the URI's cached file, or "" while it has no file name.
     */
    public String getFilePath(String sourceURI)
    {
        String fileName = getFileName(sourceURI);
        if (fileName.length() <= 0)
            return "";
        return new File(getDirectory(), fileName).getPath();
    }

    public void setFileName(String sourceURI, String fileName)
    {
        obtainItem(sourceURI).fileName = fileName;
    }

    public void setStatus(String sourceURI, CacheItem.CacheState status)
    {
        CacheItem item = obtainItem(sourceURI);
        if (item.state != status)
        {
            item.state = status;
            notifyStatus(sourceURI, status);
        }
    }

    public void setCached(String sourceURI, boolean cached)
    {
        CacheItem item = obtainItem(sourceURI);
        if (item.downloaded != cached)
        {
            item.downloaded = cached;
            notifyStatus(sourceURI, item.state);
        }
    }

    public void setProgress(String sourceURI, int progress)
    {
        obtainItem(sourceURI).progress = progress;
    }

    public void setProgressAndStatus(String sourceURI, int progress, CacheItem.CacheState status)
    {
        setProgress(sourceURI, progress);
        setStatus(sourceURI, status);
    }

    public void setPlaybackPosition(String sourceURI, int position)
    {
        obtainItem(sourceURI).playbackPosition = position;
    }

    /**
     * Copies other's items into this map. For a URI both hold, other's item wins, except that a
     * downloaded item is never replaced by one that is not. When both hold a downloaded file under
     * different names, this map's file is deleted and the result told to deleteListener.
     */
    public void merge(AudioCacheMap other)
    {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            final String sourceURI = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(sourceURI);
            if ((mine != null) && mine.downloaded)
            {
                if (!theirs.downloaded)
                    continue;
                if (!mine.fileName.equals(theirs.fileName))
                    deleteFile(sourceURI, getFilePath(sourceURI));
            }
            CacheItem before = (mine != null) ? mine : CacheItem.empty();
            items.put(sourceURI, theirs);
            if ((before.state != theirs.state) || (before.downloaded != theirs.downloaded))
                notifyStatus(sourceURI, theirs.state);
        }
    }

    private void deleteFile(final String sourceURI, final String path)
    {
        new FileDeleteTask(new FileDeleteTask.DeleteCallback()
        {
            @Override
            public void onDeleted(boolean success)
            {
                if (deleteListener != null)
                    deleteListener.onFileDeleted(sourceURI, path, success);
            }
        }).execute(path);
    }

    private CacheItem obtainItem(String sourceURI)
    {
        CacheItem item = items.get(sourceURI);
        if (item == null)
        {
            item = new CacheItem();
            items.put(sourceURI, item);
        }
        return item;
    }

    private void notifyStatus(String sourceURI, CacheItem.CacheState status)
    {
        if (statusListener != null)
            statusListener.setStatus(sourceURI, status);
    }

    /**
     * Reads the map saved under filename; a FileNotFoundException tells that there is none.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException
    {
        InputStream in = context.openFileInput(filename);
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
            return fromJson(new JSONObject(bytes.toString("UTF-8")));
        }
        finally
        {
            in.close();
        }
    }

    void save(Context context, String filename) throws IOException, JSONException
    {
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try
        {
            out.write(toJson().toString().getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }
    }

    /**
     * {"uri": {"fileName": ..., "downloaded": ..., "state": ..., "progress": ..., "position": ...}}
     */
    private JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            JSONObject itemJson = new JSONObject();
            itemJson.put("fileName", item.fileName);
            itemJson.put("downloaded", item.downloaded);
            itemJson.put("state", item.state.name());
            itemJson.put("progress", item.progress);
            itemJson.put("position", item.playbackPosition);
            json.put(entry.getKey(), itemJson);
        }
        return json;
    }

    private static AudioCacheMap fromJson(JSONObject json) throws JSONException
    {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
            String sourceURI = keys.next();
            JSONObject itemJson = json.getJSONObject(sourceURI);
            CacheItem item = new CacheItem();
            item.fileName = itemJson.getString("fileName");
            item.downloaded = itemJson.getBoolean("downloaded");
            item.state = CacheItem.CacheState.valueOf(itemJson.getString("state"));
            item.progress = itemJson.getInt("progress");
            item.playbackPosition = itemJson.getInt("position");
            map.items.put(sourceURI, item);
        }
        return map;
    }
}
