package com.mivorio.dev731714.app796868;

final class Audio623399TrackInfoLoadedListener
    implements TrackInfoListener
{

    Audio623399TrackInfoLoadedListener(Audio623399 audio623399, AudioItem audioitem)
    {
        this$0 = audio623399;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo)
    {
        // A null trackinfo still opens dialog 2, with artist, album and year blank. Every field is
        // assigned before showDialog(2), so it shows the new values.
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.trackInfoTitle = val$item.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }

    final Audio623399 this$0;
    final AudioItem val$item;
}
