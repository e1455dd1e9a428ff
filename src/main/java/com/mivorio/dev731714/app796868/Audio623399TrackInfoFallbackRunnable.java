package com.mivorio.dev731714.app796868;

final class Audio623399TrackInfoFallbackRunnable implements Runnable {


    Audio623399TrackInfoFallbackRunnable(Audio623399 audio623399, AudioItem audioitem) {
        this$0 = audio623399;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // Same end state as a null TrackInfo in Audio623399TrackInfoLoadedListener: title and description come from
        // the item, the other fields are blank, then dialog 2 opens.
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio623399 this$0;
    final AudioItem val$item;
}
