package com.mivorio.dev731714.app796868;

final class Audio622371TrackInfoDownloadListener implements TrackInfoListener {
    final Audio622371 this$0;
    final AudioItem val$item;
    
    Audio622371TrackInfoDownloadListener(Audio622371 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }
    
    @Override
    public final void onTrackInfoUpdated(StreamMetadata track) {
        this.this$0.showTrackInfo(this.val$item, track);
    }
    
    public final void onDownloadFailed(String html, int status) {
        // html is kept only for status -3 or -1. Other values leave lastHtml unchanged.
        if(status == -3 || status == -1) {
            this.this$0.lastHtml = html;
        }
    }
}
