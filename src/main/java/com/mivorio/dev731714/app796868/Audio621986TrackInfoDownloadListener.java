/*
 * Routes Audio621986 metadata updates to showTrackInfo with the bound item, and keeps failure html
 * on the owner.
 */
package com.mivorio.dev731714.app796868;

final class Audio621986TrackInfoDownloadListener
    implements TrackInfoListener
{

    public final void onDownloadFailed(String html, int code)
    {
        // Only codes -3 and -1 store the html; any other code leaves lastBadHtml unchanged.
        if(code == -3 || code == -1)
            owner.lastBadHtml = html;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo)
    {
        owner.showTrackInfo(item, trackInfo);
    }

    final Audio621986 owner;
    final AudioItem item;

    Audio621986TrackInfoDownloadListener(Audio621986 audio621986, AudioItem audioitem)
    {
        owner = audio621986;
        item = audioitem;
    }
}
