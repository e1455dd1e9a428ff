package com.mivorio.dev731714.app796868;

/**
 * Receives the result of a track info task on the main thread: the stream's or file's metadata,
 * or StreamMetadata.empty() when nothing could be read.
 */
public interface TrackInfoListener
{
    void onTrackInfoUpdated(StreamMetadata trackInfo);
}
