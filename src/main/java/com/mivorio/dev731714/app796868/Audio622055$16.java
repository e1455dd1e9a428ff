package com.mivorio.dev731714.app796868;

final class Audio622055$16 implements TrackInfoDownloader.DownloadListener {
    final /* synthetic */ Audio622055 this$0;

    final /* synthetic */ AudioItem val$item;

    Audio622055$16(Audio622055 audio622055, AudioItem audioItem) {
        this.this$0=audio622055;
        this.val$item=audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 result) {
        // The downloaded result is forwarded together with the item it was requested for.
        Audio622055.access$3300(this.this$0, this.val$item, result);
    }

    @Override
    public final void onError(String message, int errCode) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
        if (errCode == -3 || errCode == -1) {
            this.this$0.lastBadHtml = message;
        }
    }
}
