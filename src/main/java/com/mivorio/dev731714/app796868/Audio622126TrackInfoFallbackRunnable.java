package com.mivorio.dev731714.app796868;

/**
 * Fallback that shows dialog 2 with only the item's title and description, emptying fields left
 * from an earlier track.
 */
final class Audio622126TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio622126 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio622126.access$5300(this$0);
        Audio622126.access$5500(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio622126.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio622126TrackInfoFallbackRunnable(Audio622126 audio622126, AudioItem audioitem)
    {
        this$0 = audio622126;
        val$item = audioitem;
    }
}
