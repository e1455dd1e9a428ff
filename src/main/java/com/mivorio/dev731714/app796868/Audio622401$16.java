package com.mivorio.dev731714.app796868;

final class Audio622401$16 implements TrackInfoDownloader.DownloadListener {
    final Audio622401 this$0;
    final AudioItem data;

    Audio622401$16(Audio622401 audio, AudioItem item) {
        this.this$0 = audio;
        this.data = item;
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
        Audio622401.access$3300(this.this$0, this.data, trackInfo);
    }

    @Override
    public final void onResponse(String string, int i) {
        // Only codes -3 and -1 keep the response text in lastHtml. Every other code is ignored.
        switch (i) {
            case -3: 
            case -1: {
                this.this$0.lastHtml = string;
                return;
            }
        }
    }
}
