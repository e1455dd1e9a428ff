package com.mivorio.dev731714.app796868;

/**
 * Shows track info with only the item's title and description. The other fields are blanked.
 */
final class Audio621991TrackInfoFallbackRunnable
implements Runnable {
    final /* synthetic */ Audio621991 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio621991TrackInfoFallbackRunnable(Audio621991 audio621991, AudioItem audioItem) {
        this.this$0 = audio621991;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        // Clears the pending track before filling fields, then resets the scroll and shows dialog 2.
        this.this$0.pendingTrack = null;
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
