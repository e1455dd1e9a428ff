/*
 * Fallback that opens dialog 2 with only the item's title and description. Artist, album, year and
 * shoutcast become empty strings, so nothing from an earlier track remains.
 */
package com.mivorio.dev731714.app796868;

    final class Audio622120TrackInfoFallbackRunnable implements Runnable {
        Audio622120TrackInfoFallbackRunnable(Audio622120 audio, AudioItem item) {
            owner = audio;
            audioItem = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Audio622120.access$5300(owner);
            Audio622120.access$5500(owner);
            owner.trackInfoTitle = audioItem.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = audioItem.description;
            // Called after every field is assigned, and before showingTrackInfo is set and dialog
            // 2 is shown.
            Audio622120.access$5100(owner);
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
        
        final Audio622120 owner;
        final AudioItem audioItem;
    }
