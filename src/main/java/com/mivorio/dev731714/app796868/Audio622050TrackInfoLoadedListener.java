/*
 * Copies track info for the captured item into Audio622050's track-info fields when onTrackInfo
 * fires, then shows dialog 2 after removing dialog 3. Title and description always come from the
 * item.
 */
package com.mivorio.dev731714.app796868;

final class Audio622050TrackInfoLoadedListener implements TrackInfoListener {

    final Audio622050 audio622050;
    final AudioItem item;

    Audio622050TrackInfoLoadedListener(Audio622050 audio622050, AudioItem audioitem) {
        this.audio622050 = audio622050;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio622050.removeDialog(3);
        Audio622050.access$5300(audio622050);
        audio622050.trackInfoTitle = item.title;
        // Artist, album and year use trackinfo only when it is non-null and are empty strings
        // otherwise.
        if(trackinfo != null) {
            audio622050.trackInfoArtist = trackinfo.artist;
            audio622050.trackInfoAlbum = trackinfo.album;
            audio622050.trackInfoYear = trackinfo.year;
        } else {
            audio622050.trackInfoArtist = "";
            audio622050.trackInfoAlbum = "";
            audio622050.trackInfoYear = "";
        }
        audio622050.trackInfoShoutcast = "";
        audio622050.trackInfoDescription = item.description;
        Audio622050.access$5100(audio622050);
        audio622050.showingTrackInfo = true;
        // access$5500 runs after showingTrackInfo is set, unlike in the fallback runnable.
        Audio622050.access$5500(audio622050);
        audio622050.showDialog(2);
    }
}
