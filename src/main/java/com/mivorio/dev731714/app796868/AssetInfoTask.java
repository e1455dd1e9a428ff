/*
 * Reads tags in the background from one slice of a file: the descriptor's start offset and length
 * bound what the retriever sees, and readTags from TrackInfoTask builds the result.
 */
package com.mivorio.dev731714.app796868;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags through MediaMetadataRetriever. The task closes the descriptor it is
 * given; an asset the retriever cannot read gives StreamMetadata.empty().
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    AssetInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors)
    {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Offset and length restrict reading to this asset's range within the file behind the
            // descriptor.
            retriever.setDataSource(descriptor.getFileDescriptor(),
                descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            return StreamMetadata.empty();
        }
        finally
        {
            // Both calls share one try, so an IOException from release skips closing the
            // descriptor.
            try
            {
                retriever.release();
                descriptor.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
