/*
 * Passes downloaded track info for the item given at construction to showTrackInfo; on a failed
 * download it keeps the HTML only for result codes -3 and -1.
 */
package com.mivorio.dev731714.app796868;

final class Audio623399TrackInfoDownloadListener implements TrackInfoListener
{

    Audio623399TrackInfoDownloadListener(Audio623399 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo)
    {
        audio.showTrackInfo(item, trackInfo);
    }

    public final void onDownloadFailed(String html, int resultCode)
    {
        // Any other result code leaves lastBadHtml as it was.
        if(resultCode == -3 || resultCode == -1)
            audio.lastBadHtml = html;
    }

    final Audio623399 audio;
    final AudioItem item;
}
