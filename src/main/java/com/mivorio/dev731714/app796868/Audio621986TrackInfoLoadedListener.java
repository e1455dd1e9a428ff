/*
 * Handles finished metadata for Audio621986. It closes dialog 3, clears infoTask, fills the track
 * info fields from the bound item and the metadata, resets the scroll offset, clears pendingItem
 * and opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio621986TrackInfoLoadedListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo)
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // With null metadata the dialog shows only title and description, because artist, album
        // and year become empty strings.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }

    final Audio621986 owner;
    final AudioItem item;

    Audio621986TrackInfoLoadedListener(Audio621986 audio621986, AudioItem audioitem)
    {
        owner = audio621986;
        item = audioitem;
    }
}
