package com.mivorio.dev731714.app796868;

final
// Listener for status update.
class Audio622024$16
        implements StreamInfoTask2.DownloadListener
{

    final Audio622024 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackinfo2)
    {
        Audio622024.access$3300(this$0, val$item, trackinfo2);
    }

    @Override
    public final void onDownloadStatus(String s, int i)
    {
        // Only status codes -3 and -1 keep the text s in lastCheckedHtml, and every other status
        // is ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastCheckedHtml = s;
        }
        // Do nothing..
    }

    Audio622024$16(Audio622024 audio622024, AudioItem item)
    {
        this$0 = audio622024;
        val$item = item;
    }
}
