/*
 * Listener bound to one activity and one AudioItem: a finished lookup hands the item and its
 * metadata to showTrackInfo, and download failures with code -1 or -3 record the URL on the
 * activity.
 */
package com.mivorio.dev731714.app796868;

final class TrackLookupCallback
    implements TrackInfoListener
{

    final Audio622073 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo)
    {
        activity.showTrackInfo(item, trackInfo);
    }

    public final void onDownloadFailed(String url, int code)
    {
        // Remember the URL for these failure codes
        if(code == -3 || code == -1)
            activity.lastFailedUrl = url;
    }

    TrackLookupCallback(Audio622073 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
