/*
 * Applies a lookup result for one item. After dialog 3 is closed, the item's title and description
 * and the result's artist, album and year are stored in the owner, then dialog 2 opens.
 */
package com.mivorio.dev731714.app796868;

final class Audio622126TrackInfoLoadedListener
implements TrackInfoListener
{

    final Audio622126 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio622126.access$5300(audio);
        audio.trackTitle = item.title;
        // A null result still opens the dialog, with the three tags blank; trackShoutcast is blank
        // in both cases.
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
        Audio622126.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio622126.access$5500(audio);
        audio.showDialog(2);
    }

    Audio622126TrackInfoLoadedListener(Audio622126 audio622126, AudioItem audioitem)
    {
        this.audio = audio622126;
        this.item = audioitem;
    }
}
