package com.mivorio.dev731714.app796868;

final class Audio622055TrackInfoDownloadListener implements TrackInfoListener {
    final /* synthetic */ Audio622055 this$0;

    final /* synthetic */ AudioItem val$item;

    Audio622055TrackInfoDownloadListener(Audio622055 audio622055, AudioItem audioItem) {
        this.this$0=audio622055;
        this.val$item=audioItem;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata result) {
        // The downloaded result is forwarded together with the item it was requested for.
        this.this$0.showTrackInfo(this.val$item, result);
    }

    public final void onDownloadFailed(String message, int errCode) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
        if (errCode == -3 || errCode == -1) {
            this.this$0.lastBadHtml = message;
        }
    }
}
