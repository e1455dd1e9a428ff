package com.mivorio.dev731714.app796868;

final class Audio622419TrackInfoLoadedListener implements TrackInfoListener
{
    final Audio622419 this$0;
    final AudioItem val$item;

    Audio622419TrackInfoLoadedListener(Audio622419 audio622419, AudioItem audioitem)
    {
        this$0 = audio622419;
        val$item = audioitem;
    }

    /**
     * Title and description always come from the item. Artist, album and year come from the
     * metadata, or are blank when none arrived. All fields are set before refreshTrackInfoView so
     * the view shows them.
     */
    @Override
    public final void onMetadata(TrackInfo tinfo)
    {
        this$0.removeDialog(3);
        Audio622419.resetTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        if(tinfo != null) {
            this$0.trackInfoArtist = tinfo.artist;
            this$0.trackInfoAlbum = tinfo.album;
            this$0.trackInfoYear = tinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio622419.refreshTrackInfoView(this$0);
        this$0.showingTrackInfo = true;
        Audio622419.updateTrackInfoState(this$0);
        this$0.showDialog(2);
    }

}
