/*
 * When track info loads, closes dialog 3, fills the activity's track fields and opens dialog 2;
 * title and description come from the item, and artist, album and year come from the info.
 */
package com.mivorio.dev731714.app796868;

final class Audio623432TrackInfoLoadedListener implements TrackInfoListener {
    final Audio623432 audio;
    final AudioItem item;

    Audio623432TrackInfoLoadedListener(Audio623432 audio, AudioItem audioitem)
    {
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio623432.access$5300(audio);
        audio.trackTitle = item.title;
        // A null trackinfo still opens dialog 2, with artist, album and year blank.
        if(trackinfo != null)
        {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackYear = trackinfo.year;
        }
        else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // Shoutcast is blank whether or not info arrived.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio623432.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio623432.access$5500(audio);
        audio.showDialog(2);
    }
}
