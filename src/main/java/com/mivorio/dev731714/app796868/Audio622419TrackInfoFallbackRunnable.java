package com.mivorio.dev731714.app796868;

final class Audio622419TrackInfoFallbackRunnable implements Runnable
{
    final Audio622419 this$0;
    final AudioItem val$item;

    Audio622419TrackInfoFallbackRunnable(Audio622419 audio622419, AudioItem audioitem)
    {
        this$0 = audio622419;
        val$item = audioitem;
    }

    /**
     * Shows only the item's own title and description with every other field blank. Unlike the
     * metadata path, the state is updated before the fields are filled.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio622419.resetTrackInfo(this$0);
        Audio622419.updateTrackInfoState(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio622419.refreshTrackInfoView(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
