/*
 * Shows track info for one AudioItem without looked-up metadata. It removes dialog 3, drops
 * trackInfoTask and trackInfoItem, and takes title and description from the item while every other
 * track-info field becomes an empty string. It then resets trackInfoScrollY to 0, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622001TrackInfoFallbackRunnable implements Runnable {
    final Audio622001 audio;
    final AudioItem item;

    Audio622001TrackInfoFallbackRunnable(final Audio622001 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
