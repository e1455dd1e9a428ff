/*
 * Used when no lookup result is available for an Audio621949 item. currentTask and pendingTrack
 * are cleared first, then the fields are set and dialog 2 is opened.
 */
package com.mivorio.dev731714.app796868;

/**
 * Same as Audio621949TrackInfoLoadedListener without a lookup result: only the item's title and description are shown.
 */
final class Audio621949TrackInfoFallbackRunnable implements Runnable
{
    final Audio621949 audio;
    final AudioItem item;

    Audio621949TrackInfoFallbackRunnable(Audio621949 audio621949, AudioItem item)
    {
        this.audio = audio621949;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.currentTask = null;
        audio.pendingTrack = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Resetting trackInfoScrollY to 0 keeps the previous item's scroll position from carrying
        // over.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
