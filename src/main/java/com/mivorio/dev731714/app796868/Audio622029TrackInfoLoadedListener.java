package com.mivorio.dev731714.app796868;

final class Audio622029TrackInfoLoadedListener implements TrackInfoListener
{
    @Override
    public void onTrackInfoUpdated(StreamMetadata trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
        // item. A null trackinfo leaves artist, album and year empty rather than keeping old
        // values.
        global.removeDialog(3);
        global.trackInfoTask = null;
        global.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            global.trackInfoArtist = trackinfo.artist;
            global.trackInfoAlbum = trackinfo.album;
            global.trackInfoYear = trackinfo.year;
        } else
        {
            global.trackInfoArtist = "";
            global.trackInfoAlbum = "";
            global.trackInfoYear = "";
        }
        global.trackInfoShoutcast = "";
        global.trackInfoDescription = item.description;
        global.trackInfoScrollY = 0;
        global.showingTrackInfo = true;
        global.gettingTrackInfo = null;
        global.showDialog(2);
    }

    private final Audio622029 global;
    private final AudioItem item;

    Audio622029TrackInfoLoadedListener(Audio622029 audio622029, AudioItem audioitem)
    {
        global = audio622029;
        item = audioitem;
    }
}
