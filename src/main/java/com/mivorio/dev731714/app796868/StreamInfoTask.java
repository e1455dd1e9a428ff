package com.mivorio.dev731714.app796868;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's tags through MediaMetadataRetriever from its URL; a file the retriever
 * cannot reach or read gives StreamMetadata.empty().
 */
class StreamInfoTask extends TrackInfoTask<String>
{
    StreamInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            return StreamMetadata.empty();
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
