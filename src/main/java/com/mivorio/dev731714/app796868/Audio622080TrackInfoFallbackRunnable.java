package com.mivorio.dev731714.app796868;

/**
 * Fallback that shows only the item's own title and description, with every metadata field blank.
 */
final class Audio622080TrackInfoFallbackRunnable implements Runnable {
    final AudioItem val$item;
    final Audio622080 this$0;

    Audio622080TrackInfoFallbackRunnable(Audio622080 audio622080, AudioItem audioitem) {
        this.this$0 = audio622080;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        // The pending item is cleared before the fields are filled. Otherwise this does the same as
        // a null track-info result.
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
