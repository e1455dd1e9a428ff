package com.mivorio.dev731714.app796868;

final class Audio622085TrackInfoLoadedListener implements TrackInfoListener
{
    final /* synthetic */ Audio622085 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio622085TrackInfoLoadedListener(final Audio622085 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.this$0.removeDialog(3);
        Audio622085.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio622085.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio622085.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
