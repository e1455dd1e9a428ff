package com.mivorio.dev731714.app796868;

/**
 * Same as Audio621949TrackInfoLoadedListener without a lookup result: only the item's title and description are shown.
 */
final class Audio621949TrackInfoFallbackRunnable implements Runnable
{
    final Audio621949 this$0;
    final AudioItem val$item;

    Audio621949TrackInfoFallbackRunnable(Audio621949 audio621949, AudioItem item)
    {
        this$0 = audio621949;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.pendingTrack = null;
        this$0.trackInfoTitle = val$item.title;
        // Fields are blanked so that values from an earlier item do not remain.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
