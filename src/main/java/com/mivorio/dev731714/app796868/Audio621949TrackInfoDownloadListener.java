/*
 * Ties one AudioItem to an Audio621949. A metadata update goes with the item to showTrackInfo. A
 * failure keeps its text in lastBadHtml only for codes -3 and -1; other codes leave it unchanged.
 */
package com.mivorio.dev731714.app796868;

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
    public final void onTrackInfoUpdated(StreamMetadata trackInfo)
    {
        audio.showTrackInfo(item, trackInfo);
    }

    public final void onDownloadFailed(String html, int code)
    {
        if (code == -3 || code == -1)
        {
            audio.lastBadHtml = html;
        }
    }
}
