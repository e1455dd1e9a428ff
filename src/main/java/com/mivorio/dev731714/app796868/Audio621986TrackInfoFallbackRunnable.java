/*
 * Shows dialog 2 for an Audio621986 item when no metadata is available. It closes dialog 3, drops
 * infoTask and pendingItem, takes title and description from the item, and blanks artist, album,
 * year and shoutcast.
 */
package com.mivorio.dev731714.app796868;

final class Audio621986TrackInfoFallbackRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio621986 owner;
    final AudioItem item;

    Audio621986TrackInfoFallbackRunnable(Audio621986 audio621986, AudioItem audioitem)
    {
        owner = audio621986;
        item = audioitem;
    }
}
