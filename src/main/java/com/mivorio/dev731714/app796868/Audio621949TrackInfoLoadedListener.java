/*
 * Fills Audio621949's track-info fields for one item when a lookup finishes, then opens dialog 2.
 * currentTask is cleared first, and pendingTrack only after every field is set.
 */
package com.mivorio.dev731714.app796868;

final class Audio621949TrackInfoLoadedListener implements TrackInfoListener
{
    final Audio621949 audio;
    final AudioItem item;

    Audio621949TrackInfoLoadedListener(Audio621949 audio621949, AudioItem item)
    {
        this.audio = audio621949;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo)
    {
        audio.removeDialog(3);
        audio.currentTask = null;
        audio.trackInfoTitle = item.title;
        // Without a result, artist, album and year become empty strings rather than keeping the
        // previous item's values.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Zero puts the scroll back at the start for this item.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrack = null;
        audio.showDialog(2);
    }
}
