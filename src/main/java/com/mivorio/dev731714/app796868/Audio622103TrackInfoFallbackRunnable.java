package com.mivorio.dev731714.app796868;

final class Audio622103TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio622103 this$0;
    final AudioItem val$a;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio622103.access$5300(this$0);
        Audio622103.access$5500(this$0);
        // Only the title and URL come from the item. The other info fields are blanked before the
        // dialog is shown.
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoUrl = val$a.url;
        Audio622103.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio622103TrackInfoFallbackRunnable(Audio622103 audio, AudioItem item)
    {
        this$0 = audio;
        val$a = item;
    }
}
