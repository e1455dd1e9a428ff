package com.mivorio.dev731714.app796868;

final class Audio622029TrackInfoFallbackRunnable implements Runnable
{
    @Override
    public void run()
    {
        // Like the listener version but uses only the item's own title and description. The pending
        // item is cleared here before the fields are filled.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.gettingTrackInfo = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    private final Audio622029 audio;
    private final AudioItem item;

    Audio622029TrackInfoFallbackRunnable(Audio622029 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
