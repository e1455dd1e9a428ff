/*
 * Shows dialog 2 once metadata arrives. It removes dialog 3 and clears loadTask. The title and
 * description come from the item, and artist, album and year from the metadata. It then resets
 * trackInfoScrollY and clears pendingTrackInfoItem.
 */
package com.mivorio.dev731714.app796868;

final class Audio622072TrackInfoLoadedListener implements TrackInfoListener {

    final Audio622072 audio;
    final AudioItem item;

    Audio622072TrackInfoLoadedListener( final Audio622072 audio, AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo) {
        audio.removeDialog(3);
        audio.loadTask = null;
        audio.trackTitle = item.title;
        // A null result blanks the three metadata fields, as the fallback runnable does.
        if (trackinfo != null) {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackYear = trackinfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
    }

}
