package com.mivorio.dev731714.app796868;

/**
 * Removes dialog 3, then fills the track fields from the item and the fetched info, then shows
 * dialog 2.
 */
final class Audio622126TrackInfoLoadedListener
implements TrackInfoListener
{

    final Audio622126 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio622126.access$5300(this$0);
        this$0.trackTitle = val$item.title;
        // Null info still opens dialog 2, with title and description only and the other fields
        // emptied.
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // Always cleared, since this info never carries shoutcast data.
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio622126.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio622126.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audio622126TrackInfoLoadedListener(Audio622126 audio622126, AudioItem audioitem)
    {
        this$0 = audio622126;
        val$item = audioitem;
    }
}
