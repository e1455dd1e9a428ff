package com.mivorio.dev731714.app796868;

final class TrackLookupCallback
    implements TrackInfoListener
{

    final Audio622073 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo2)
    {
        activity.showTrackInfo(item, trackinfo2);
    }

    /**
     * Other codes are ignored, no error is shown, and lastFailedUrl keeps its previous value.
     */
    public final void onDownloadFailed(String s, int i)
    {
        // Remember the URL for these failure codes
        if(i == -3 || i == -1)
            activity.lastFailedUrl = s;
    }

    TrackLookupCallback(Audio622073 audio622073, AudioItem audioitem)
    {
        activity = audio622073;
        item = audioitem;
    }
}
