/*
 * Fills the owner's track info fields for one item from a lookup result and opens dialog 2, after
 * closing dialog 3. Title and description always come from the item, while artist, album and year
 * come from the result. The static access methods on Audio622120 are called at fixed points around
 * the field writes, all before showDialog(2).
 */
package com.mivorio.dev731714.app796868;

    final class Audio622120TrackInfoLoadedListener implements TrackInfoListener {
        Audio622120TrackInfoLoadedListener(Audio622120 audio, AudioItem item) {
            owner = audio;
            audioItem = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);
            Audio622120.access$5300(owner);
            owner.trackInfoTitle = audioItem.title;
            // A null result leaves all three tags as empty strings; trackInfoShoutcast is empty in
            // both cases.
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            }
            else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = audioItem.description;
            Audio622120.access$5100(owner);
            owner.showingTrackInfo = true;
            Audio622120.access$5500(owner);
            owner.showDialog(2);
        }
        
        final Audio622120 owner;
        final AudioItem audioItem;
    }
