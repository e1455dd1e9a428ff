package com.mivorio.dev731714.app796868;

final class Audio623432TrackInfoFallbackRunnable implements Runnable {
    final Audio623432 this$0;
    final AudioItem val$a;

    Audio623432TrackInfoFallbackRunnable(Audio623432 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$a = audioitem;
    }

    /**
     * Shows dialog 2 with only title and description from a; artist, album, year and shoutcast are
     * blanked. The fields are set before showingTrackInfo and showDialog(2).
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio623432.access$5300(this$0);
        Audio623432.access$5500(this$0);
        this$0.trackTitle = val$a.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$a.description;
        Audio623432.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
