package com.mivorio.dev731714.app796868;

/**
 * Sets the same fields as TrackInfoCallback with a null trackInfo, but access$5500 runs before the
 * fields are set rather than after.
 */
final class TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio622393 owner;

    TrackInfoFallback(Audio622393 owner0, AudioItem item0) {
        owner = owner0;
        item = item0;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Audio622393.access$5300(owner);
        Audio622393.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio622393.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
