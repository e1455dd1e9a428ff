package com.mivorio.dev731714.app796868;

/**
 * The cache switches. Both are on unless a system property turns them off, e.g.
 * -Dcom.mivorio.dev731714.app796868.cache.enabled=false.
 */
public final class CacheSettings
{
    /**
     * Whether tracks may be downloaded into the cache and played from it.
     */
    public static boolean isCacheEnabled()
    {
        return Boolean.parseBoolean(
            System.getProperty("com.mivorio.dev731714.app796868.cache.enabled", "true"));
    }

    /**
     * Whether queued tracks are handed to the downloader.
     */
    public static boolean isDownloaderEnabled()
    {
        return Boolean.parseBoolean(
            System.getProperty("com.mivorio.dev731714.app796868.cache.downloader_enabled", "true"));
    }
}
