package com.mivorio.dev731714.app796868;

/**
 * Fills Audio621949's track-info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio621949TrackInfoLoadedListener implements TrackInfoListener
{
    final Audio621949 this$0;
    final AudioItem val$item;

    Audio621949TrackInfoLoadedListener(Audio621949 audio621949, AudioItem item)
    {
        this$0 = audio621949;
        val$item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo)
    {
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result still shows the dialog, with artist, album and year blank.
        if (trackinfo != null)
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
        // Title and description always come from the item, never from the lookup.
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrack = null;
        this$0.showDialog(2);
    }
}
