package com.mivorio.dev731714.app796868;

final class Audio622103TrackInfoLoadedListener
    implements TrackInfoListener
{

    final Audio622103 this$0;
    final AudioItem val$a;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio622103.access$5300(this$0);
        this$0.infoTitle = val$a.title;
        // With no track info, artist, album and genre are cleared, so the previous track's values
        // are not shown.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // The comment is always cleared, and the URL always comes from the item, not the track
        // info.
        this$0.infoComment = "";
        this$0.infoUrl = val$a.url;
        Audio622103.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio622103.access$5500(this$0);
        // All info fields are set before showDialog, so the dialog uses this item's values.
        this$0.showDialog(2);
    }

    Audio622103TrackInfoLoadedListener(Audio622103 audio, AudioItem item)
    {
        this$0 = audio;
        val$a = item;
    }
}
