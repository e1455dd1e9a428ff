package com.mivorio.dev731714.app796868;

final class Audio622024$18
        implements Runnable
{

    final Audio622024 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Like the listener with a null trackinfo, but access$5500 runs before the fields are set
        // rather than after.
        this$0.removeDialog(3);
        Audio622024.access$5300(this$0);
        Audio622024.access$5500(this$0);
        this$0.trackTitle = val$item.title;
        // Artist, album and year are cleared because no track info is available on this path.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio622024.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio622024$18(Audio622024 audio622024, AudioItem item)
    {
        this$0 = audio622024;
        val$item = item;
    }
}
