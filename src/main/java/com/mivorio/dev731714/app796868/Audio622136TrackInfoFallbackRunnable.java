/*
 * Shows dialog 2 for an item with no downloaded details. Title and description come from the item,
 * and the other fields are blanked so values from an earlier track do not remain.
 */
package com.mivorio.dev731714.app796868;

final class Audio622136TrackInfoFallbackRunnable implements Runnable {
    final Audio622136 audio;
    final AudioItem item;

    Audio622136TrackInfoFallbackRunnable(Audio622136 audio, AudioItem audioitem) {
        super();
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Unlike the loaded listener, this clears the cache before the fields are filled.
        audio.clearTrackInfoCache();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfoView();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
