package com.mivorio.dev731714.app796868;

final class Audio622401$18 implements Runnable {
    final Audio622401 this$0;
    final AudioItem data;

    Audio622401$18(Audio622401 audio, AudioItem item) {
        this.this$0 = audio;
        this.data = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio622401.access$5300(this.this$0);
        Audio622401.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.data.title;
        Audio622401 activity = this.this$0;
        String value = "";
        activity.trackInfoArtist = value;
        activity = this.this$0;
        value = "";
        activity.trackInfoAlbum = value;
        activity = this.this$0;
        value = "";
        activity.trackInfoYear = value;
        activity = this.this$0;
        value = "";
        activity.trackInfoShoutcast = value;
        this.this$0.trackInfoDescription = this.data.description;
        Audio622401.access$5100(this.this$0);
        this.this$0.trackInfoShowing = true;
        this.this$0.showDialog(2);
    }
}
