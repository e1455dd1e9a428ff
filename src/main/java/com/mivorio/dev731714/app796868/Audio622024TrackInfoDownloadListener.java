package com.mivorio.dev731714.app796868;

final
// Listener for status update.
class Audio622024TrackInfoDownloadListener
        implements TrackInfoListener
{

    final Audio622024 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo)
    {
        audio.showTrackInfo(item, trackInfo);
    }

    public final void onDownloadFailed(String html, int code)
    {
        // Only status codes -3 and -1 keep the text in lastCheckedHtml, and every other status
        // is ignored.
        if (code == -3 || code == -1)
        {
            audio.lastCheckedHtml = html;
        }
        // Do nothing..
    }

    Audio622024TrackInfoDownloadListener(Audio622024 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
