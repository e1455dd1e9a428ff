package com.mivorio.dev731714.app796868;

final
// Listener for status update.
class Audio622024TrackInfoDownloadListener
        implements TrackInfoListener
{

    final Audio622024 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo2)
    {
        audio.showTrackInfo(item, trackinfo2);
    }

    public final void onDownloadFailed(String s, int i)
    {
        // Only status codes -3 and -1 keep the text s in lastCheckedHtml, and every other status
        // is ignored.
        if (i == -3 || i == -1)
        {
            audio.lastCheckedHtml = s;
        }
        // Do nothing..
    }

    Audio622024TrackInfoDownloadListener(Audio622024 audio622024, AudioItem item)
    {
        this.audio = audio622024;
        this.item = item;
    }
}
