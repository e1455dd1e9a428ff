/*
 * Receives track info for one AudioItem and copies it into the Audio622029 screen's track-info
 * fields before showing dialog 2. A null result fills artist, album and year with empty strings.
 */
package com.mivorio.dev731714.app796868;

final class Audio622029TrackInfoLoadedListener implements TrackInfoListener
{
    @Override
    public void onTrackInfoUpdated(StreamMetadata trackinfo)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        if(trackinfo != null)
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
        // The scroll offset goes back to 0 on every update, and gettingTrackInfo is cleared only
        // after showingTrackInfo becomes true, just before dialog 2 is requested.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.gettingTrackInfo = null;
        audio.showDialog(2);
    }

    private final Audio622029 audio;
    private final AudioItem item;

    Audio622029TrackInfoLoadedListener(Audio622029 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
