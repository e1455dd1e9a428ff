/*
 * Shows dialog 2 for an item whose metadata is unavailable. It closes dialog 3, runs two of the
 * owner's access methods, copies the title and description from the item, and blanks artist,
 * album, year and shoutcast. One more access method runs after the fields are written.
 */
package com.mivorio.dev731714.app796868;

final class Audio622126TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio622126 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio622126.access$5300(audio);
        Audio622126.access$5500(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio622126.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio622126TrackInfoFallbackRunnable(Audio622126 audio622126, AudioItem audioitem)
    {
        this.audio = audio622126;
        this.item = audioitem;
    }
}
