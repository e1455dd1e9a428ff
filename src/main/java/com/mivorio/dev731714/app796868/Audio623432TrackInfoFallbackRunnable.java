/*
 * Closes dialog 3, then opens dialog 2 with only the item's title and description; artist, album,
 * year and shoutcast are blank.
 */
package com.mivorio.dev731714.app796868;

final class Audio623432TrackInfoFallbackRunnable implements Runnable {
    final Audio623432 audio;
    final AudioItem item;

    Audio623432TrackInfoFallbackRunnable(Audio623432 audio, AudioItem audioitem)
    {
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio623432.access$5300(audio);
        Audio623432.access$5500(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // Every track field is assigned before showDialog(2), so the dialog shows these values.
        Audio623432.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
