/*
 * Shows the track dialog for one AudioItem without downloaded tags. It removes dialog 3, calls
 * access$5300 and access$5500, and sets title and url from the item with the other track fields
 * empty. It then calls access$5100, sets trackInfoLoaded and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622003TrackInfoFallbackRunnable implements  Runnable{

    private final Audio622003 outer;
    private final AudioItem item;

    Audio622003TrackInfoFallbackRunnable(Audio622003 paramAudio622003, AudioItem paramAudioItem)
    {
        outer = paramAudio622003;
        item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio622003.access$5300(outer);
        Audio622003.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackUrl = item.url;
        Audio622003.access$5100(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
