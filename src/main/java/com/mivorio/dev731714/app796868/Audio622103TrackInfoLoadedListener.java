/*
 * Applies a track-info result for one AudioItem to Audio622103, filling the title, artist, album,
 * genre and url, then opening dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622103TrackInfoLoadedListener
    implements TrackInfoListener
{

    final Audio622103 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio622103.access$5300(audio);
        audio.infoTitle = item.title;
        if (trackinfo != null)
        {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoGenre = trackinfo.genre;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoUrl = item.url;
        // access$5100 runs once all info fields hold this item's values.
        Audio622103.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio622103.access$5500(audio);
        audio.showDialog(2);
    }

    Audio622103TrackInfoLoadedListener(Audio622103 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
