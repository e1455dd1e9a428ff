package com.mivorio.dev731714.app796868;

final class Audio623432TrackInfoLoadedListener implements TrackInfoListener {
    final Audio623432 this$0;
    final AudioItem val$a;

    Audio623432TrackInfoLoadedListener(Audio623432 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$a = audioitem;
    }

    /**
     * Removes dialog 3, then fills the track fields and shows dialog 2. A null trackinfo blanks
     * artist, album and year, so nothing from an earlier track is shown. Title and description
     * always come from a, and shoutcast is always cleared.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio623432.access$5300(this$0);
        this$0.trackTitle = val$a.title;
        if(trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        }
        else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$a.description;
        Audio623432.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio623432.access$5500(this$0);
        this$0.showDialog(2);
    }
}
