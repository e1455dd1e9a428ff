package com.mivorio.dev731714.app796868;

final class Audio622029TrackInfoFallbackRunnable implements Runnable
{
    @Override
    public void run()
    {
        // Like the listener version but uses only the item's own title and description. The pending
        // item is cleared here before the fields are filled.
        global.removeDialog(3);
        global.trackInfoTask = null;
        global.gettingTrackInfo = null;
        global.trackInfoTitle = item.title;
        global.trackInfoArtist = "";
        global.trackInfoAlbum = "";
        global.trackInfoYear = "";
        global.trackInfoShoutcast = "";
        global.trackInfoDescription = item.description;
        global.trackInfoScrollY = 0;
        global.showingTrackInfo = true;
        global.showDialog(2);
    }

    private final Audio622029 global;
    private final AudioItem item;

    Audio622029TrackInfoFallbackRunnable(Audio622029 audio622029, AudioItem audioitem)
    {
        global = audio622029;
        item = audioitem;
    }
}
