package com.mivorio.dev731714.app796868;

final class Audio623399TrackInfoLoadedListener
    implements TrackInfoListener
{

    Audio623399TrackInfoLoadedListener(Audio623399 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo)
    {
        // A null trackinfo still opens dialog 2, with artist, album and year blank. Every field is
        // assigned before showDialog(2), so it shows the new values.
        audio.removeDialog(3);
        audio.currentTask = null;
        audio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }

    final Audio623399 audio;
    final AudioItem item;
}
