package com.mivorio.dev731714.app796868;

/**
 * Shows track info with only the item's title and description. The other fields are blanked.
 */
final class Audio621991$18
implements Runnable {
    final /* synthetic */ Audio621991 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio621991$18(Audio621991 audio621991, AudioItem audioItem) {
        this.this$0 = audio621991;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio621991.resetTrackInfoView(this.this$0);
        // Clears the cache before filling fields, then refreshes the view and shows dialog 2.
        Audio621991.clearTrackInfoCache(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio621991.refreshTrackInfoView(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
