/*
 * Shows dialog 2 for an item when no track metadata is available, using only its title and
 * description. Dialog 3 is removed, and access$5300 and access$5500 run before the fields are set.
 */
package com.mivorio.dev731714.app796868;

final class Audio622050TrackInfoFallbackRunnable implements Runnable {

    final Audio622050 audio622050;
    final AudioItem item;

    Audio622050TrackInfoFallbackRunnable(Audio622050 audio622050, AudioItem audioitem) {
        this.audio622050 = audio622050;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        audio622050.removeDialog(3);
        Audio622050.access$5300(audio622050);
        Audio622050.access$5500(audio622050);
        audio622050.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so earlier values are overwritten.
        audio622050.trackInfoArtist = "";
        audio622050.trackInfoAlbum = "";
        audio622050.trackInfoYear = "";
        audio622050.trackInfoShoutcast = "";
        audio622050.trackInfoDescription = item.description;
        Audio622050.access$5100(audio622050);
        audio622050.showingTrackInfo = true;
        audio622050.showDialog(2);
    }
}
