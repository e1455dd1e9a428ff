package com.mivorio.dev731714.app796868;

/**
 * Bound to one item of Audio621949.
 */
final class Audio621949TrackInfoDownloadListener implements TrackInfoListener
{
    final Audio621949 audio;
    final AudioItem item;

    Audio621949TrackInfoDownloadListener(Audio621949 audio621949, AudioItem item)
    {
        this.audio = audio621949;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo2)
    {
        audio.showTrackInfo(item, trackinfo2);
    }

    public final void onDownloadFailed(String s, int i)
    {
        // Only codes -3 and -1 keep the text in lastBadHtml; other failures are ignored.
        if (i == -3 || i == -1)
        {
            audio.lastBadHtml = s;
        }
    }
}
