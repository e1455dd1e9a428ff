package com.mivorio.dev731714.app796868;

final
// Listener for track info.
class Audio622024TrackInfoLoadedListener
        implements TrackInfoListener
{

    final Audio622024 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo)
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackTitle = val$item.title;
        // A null trackinfo clears the artist, album and year, so values from an earlier track are
        // not shown.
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
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        // All fields are set before showDialog(2), so the dialog shows this item's values.
        this$0.showDialog(2);
    }

    Audio622024TrackInfoLoadedListener(Audio622024 audio622024, AudioItem item)
    {
        this$0 = audio622024;
        val$item = item;
    }
}
