/*
 * Links one item's track info download to its activity: loaded info goes to the static
 * Audio622419.showTrackInfo with the item, and an error may keep its html.
 */
package com.mivorio.dev731714.app796868;

final class Audio622419TrackInfoDownloadListener implements TrackLoader.DownloadListener
{
    final Audio622419 audio;
    final AudioItem item;

    Audio622419TrackInfoDownloadListener(Audio622419 audio622419, AudioItem audioitem)
    {
        this.audio = audio622419;
        this.item = audioitem;
    }

    /**
     * Keeps the html only for codes -3 and -1; any other code leaves lastBadHtml unchanged.
     */
    @Override
    public final void onTrackError(String html, int rc)
    {
        if(rc == -3 || rc == -1) {
            audio.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        // Static call, so the activity is passed explicitly.
        Audio622419.showTrackInfo(audio, item, trackInfo);
    }

}
