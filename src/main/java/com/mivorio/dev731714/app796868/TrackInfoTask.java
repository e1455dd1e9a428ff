package com.mivorio.dev731714.app796868;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The common base of the track info tasks: the lookup runs in the background and its result
 * goes to the listener on the main thread. A cancelled task reports nothing.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata>
{
    private final TrackInfoListener listener;

    TrackInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata trackInfo)
    {
        listener.onTrackInfoUpdated(trackInfo);
    }

    /**
     * Artist, album, year and title from the tags of the file the retriever was set to; a tag the
     * file lacks stays null.
     */
    static StreamMetadata readTags(MediaMetadataRetriever retriever)
    {
        StreamMetadata trackInfo = new StreamMetadata();
        trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        trackInfo.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        return trackInfo;
    }
}
