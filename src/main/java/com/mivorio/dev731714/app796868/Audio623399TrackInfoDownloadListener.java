package com.mivorio.dev731714.app796868;

final class Audio623399TrackInfoDownloadListener implements TrackInfoListener
{

    Audio623399TrackInfoDownloadListener(Audio623399 audio623399, AudioItem audioitem)
    {
        this$0 = audio623399;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo2)
    {
        this$0.showTrackInfo(val$item, trackinfo2);
    }

    public final void onDownloadFailed(String html, int resultCode)
    {
        // The html is kept only for result codes -3 and -1. Any other code leaves lastBadHtml
        // unchanged.
        if(resultCode == -3 || resultCode == -1)
            this$0.lastBadHtml = html;
    }

    final Audio623399 this$0;
    final AudioItem val$item;
}
