/*
 * Download callback bound to one AudioItem. A loaded result goes with that item to Audio622126's
 * static helper, and selected error messages are kept on the activity.
 */
package com.mivorio.dev731714.app796868;

final class Audio622126TrackInfoDownloadListener
implements TrackLoader.DownloadListener
{

    final Audio622126 audio;
    final AudioItem item;

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep their message in lastErrorMessage; all other codes are
        // dropped.
        if (i == -3 || i == -1)
            audio.lastErrorMessage = s;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        // Passes the item fixed at construction along with the downloaded result.
        Audio622126.access$3300(audio, item, trackinfo2);
    }

    Audio622126TrackInfoDownloadListener(Audio622126 audio622126, AudioItem audioitem)
    {
        this.audio = audio622126;
        this.item = audioitem;
    }
}
