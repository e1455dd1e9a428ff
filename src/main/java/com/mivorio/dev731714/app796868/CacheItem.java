package com.mivorio.dev731714.app796868;

/**
 * What the cache knows about one track, kept by AudioCacheMap under the track's source URI.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Name of the file inside the cache directory, "" until a download is queued.
     */
    public String fileName = "";

    /**
     * True once the whole file is on disk.
     */
    public boolean downloaded;

    public CacheState state = CacheState.NONE;

    /**
     * Download progress in percent.
     */
    public int progress;

    /**
     * Where playback of this track resumes, in milliseconds.
     */
    public int playbackPosition;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
