package com.mivorio.dev731714.app796868;

final class Audio622024TrackInfoFallbackRunnable
        implements Runnable
{

    final Audio622024 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Like the listener with a null trackinfo, but pendingItem is cleared before the fields are set
        // rather than after.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.trackTitle = val$item.title;
        // Artist, album and year are cleared because no track info is available on this path.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio622024TrackInfoFallbackRunnable(Audio622024 audio622024, AudioItem item)
    {
        this$0 = audio622024;
        val$item = item;
    }
}
