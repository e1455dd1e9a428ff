/*
 * Shows item's track info in dialog 2 on outer. Title and URL come from item, and artist, album
 * and year come from trackInfo when it is present.
 */
package com.mivorio.dev731714.app796868;

final class Audio622003TrackInfoLoadedListener implements TrackInfoListener {

    private final Audio622003 outer;
    private final AudioItem item;

    Audio622003TrackInfoLoadedListener( Audio622003 paramAudio622003, AudioItem paramAudioItem )
    {
        outer = paramAudio622003;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo )
    {
        // Every track field is assigned before showDialog(2).
        outer.removeDialog(3);
        Audio622003.access$5300(outer);
        outer.trackTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier track do not
        // remain.
        if ( trackInfo != null )
        {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        }
        else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // The comment is always cleared, whatever trackInfo holds.
        outer.trackComment = "";
        outer.trackUrl = item.url;
        Audio622003.access$5100(outer);
        outer.trackInfoLoaded = true;
        // Here access$5500 runs after the fields and trackInfoLoaded are set. The fallback
        // runnable calls it before setting them.
        Audio622003.access$5500(outer);
        outer.showDialog(2);
    }
}
