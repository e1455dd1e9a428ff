package com.mivorio.dev731714.app796868;

/**
 * Fills the track-info fields for one item and shows the info dialog. Title and description always
 * come from the item, not from the fetched info.
 */
final class Audio622080TrackInfoLoadedListener implements TrackInfoListener {
    final AudioItem val$item;
    final Audio622080 this$0;

    Audio622080TrackInfoLoadedListener(Audio622080 audio622080, AudioItem audioitem) {
        this.this$0 = audio622080;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result gives blank artist, album and year, not nulls, so the views still update.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The scroll is reset before the dialog is shown, so it opens at the top.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
