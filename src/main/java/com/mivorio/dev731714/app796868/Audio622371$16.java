package com.mivorio.dev731714.app796868;

final class Audio622371$16 implements TrackLoader.DownloadListener {
    final Audio622371 this$0;
    final AudioItem val$item;
    
    Audio622371$16(Audio622371 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }
    
    @Override
    public final void onDownloaded(TrackDetails track) {
        Audio622371.access$3300(this.this$0, this.val$item, track);
    }
    
    @Override
    public final void onStatusChanged(String html, int status) {
        // html is kept only for status -3 or -1. Other values leave trackInfoHtml unchanged.
        if(status == -3 || status == -1) {
            this.this$0.trackInfoHtml = html;
        }
    }
}
