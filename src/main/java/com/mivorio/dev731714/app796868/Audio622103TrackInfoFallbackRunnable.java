/*
 * Opens dialog 2 for an AudioItem without fetched details, taking the title and url from the item
 * and blanking artist, album, genre and comment.
 */
package com.mivorio.dev731714.app796868;

final class Audio622103TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio622103 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio622103.access$5300(audio);
        // access$5500 runs before the fields are set here, but after showingTrackInfo in the
        // loaded listener.
        Audio622103.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoUrl = item.url;
        Audio622103.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio622103TrackInfoFallbackRunnable(Audio622103 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
