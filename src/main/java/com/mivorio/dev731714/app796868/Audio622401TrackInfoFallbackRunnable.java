package com.mivorio.dev731714.app796868;

final class Audio622401TrackInfoFallbackRunnable implements Runnable {
    final Audio622401 this$0;
    final AudioItem data;

    Audio622401TrackInfoFallbackRunnable(Audio622401 audio, AudioItem item) {
        this.this$0 = audio;
        this.data = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.m_trackInfoTask = null;
        this.this$0.m_trackInfoItem = null;
        this.this$0.m_trackInfoTitle = this.data.title;
        Audio622401 activity = this.this$0;
        String value = "";
        activity.m_trackInfoArtist = value;
        activity = this.this$0;
        value = "";
        activity.m_trackInfoAlbum = value;
        activity = this.this$0;
        value = "";
        activity.m_trackInfoYear = value;
        activity = this.this$0;
        value = "";
        activity.m_trackInfoShoutcast = value;
        this.this$0.m_trackInfoDescription = this.data.description;
        this.this$0.m_trackInfoScrollY = 0;
        this.this$0.m_showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
