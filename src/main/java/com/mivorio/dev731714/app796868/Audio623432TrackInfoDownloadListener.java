/*
 * Takes the download result for one item: loaded track info goes with the item to
 * Audio623432.access$3300, and an error keeps its text in lastBadHtml only for result codes -3 and
 * -1.
 */
package com.mivorio.dev731714.app796868;

final class Audio623432TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
    final Audio623432 audio;
    final AudioItem item;

    Audio623432TrackInfoDownloadListener(Audio623432 audio, AudioItem audioitem)
    {
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        Audio623432.access$3300(audio, item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Keep the response text for these result codes
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }
}
