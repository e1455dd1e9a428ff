package com.mivorio.dev731714.app796868;

final class Audio623399TrackInfoDownloadListener implements TrackInfoListener
{

    Audio623399TrackInfoDownloadListener(Audio623399 audio623399, AudioItem audioitem)
    {
        this.audio = audio623399;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo2)
    {
        audio.showTrackInfo(item, trackinfo2);
    }

    public final void onDownloadFailed(String html, int resultCode)
    {
        // The html is kept only for result codes -3 and -1. Any other code leaves lastBadHtml
        // unchanged.
        if(resultCode == -3 || resultCode == -1)
            audio.lastBadHtml = html;
    }

    final Audio623399 audio;
    final AudioItem item;
}
