package com.mivorio.dev731714.app796868;

/**
 * The cache side that the screens hold on to; AudioCacheService implements it.
 */
public interface PlaylistLoadTask
{
    /**
     * Told of every change of a cached track's state.
     */
    interface StatusListener
    {
        void setStatus(String uri, CacheItem.CacheState status);
    }
}
