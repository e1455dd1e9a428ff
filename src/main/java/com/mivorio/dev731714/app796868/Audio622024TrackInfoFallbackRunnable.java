package com.mivorio.dev731714.app796868;

final class Audio622024TrackInfoFallbackRunnable
        implements Runnable
{

    final Audio622024 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Like the listener with a null trackinfo, but pendingItem is cleared before the fields are set
        // rather than after.
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackTitle = item.title;
        // Artist, album and year are cleared because no track info is available on this path.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio622024TrackInfoFallbackRunnable(Audio622024 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
