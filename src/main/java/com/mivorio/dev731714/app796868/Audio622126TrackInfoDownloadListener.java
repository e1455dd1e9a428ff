package com.mivorio.dev731714.app796868;

final class Audio622126TrackInfoDownloadListener
implements TrackLoader.DownloadListener
{

    final Audio622126 this$0;
    final AudioItem val$item;

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep their message in lastErrorMessage; all other codes are
        // dropped.
        if (i == -3 || i == -1)
            this$0.lastErrorMessage = s;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        Audio622126.access$3300(this$0, val$item, trackinfo2);
    }

    Audio622126TrackInfoDownloadListener(Audio622126 audio622126, AudioItem audioitem)
    {
        this$0 = audio622126;
        val$item = audioitem;
    }
}
