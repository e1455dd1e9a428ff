/*
 * Applies a StreamMetadata update to Audio622024. Dialog 3 is removed, infoTask cleared, and the
 * title and description copied from the item and the artist, album and year from the update.
 * trackInfoScrollY is reset to 0, pendingItem is cleared last and dialog 2 is shown.
 */
package com.mivorio.dev731714.app796868;

final
// Listener for track info.
class Audio622024TrackInfoLoadedListener
        implements TrackInfoListener
{

    final Audio622024 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo)
    {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackTitle = item.title;
        // With a null update, artist, album and year are set to empty strings, and shoutcast is
        // emptied either way.
        if (trackinfo != null)
        {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackYear = trackinfo.year;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }

    Audio622024TrackInfoLoadedListener(Audio622024 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
