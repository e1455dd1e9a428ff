package com.mivorio.dev731714.app796868;

final class Audio622100TrackInfoFallbackRunnable implements Runnable {
  final Audio622100 this$0;
  final AudioItem val$item;

  Audio622100TrackInfoFallbackRunnable(Audio622100 this$0, AudioItem item)
  {
    this.this$0 = this$0;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio622100.access$5300(this$0);
    Audio622100.access$5500(this$0);
    this$0.trackInfoTitle = this.val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = this.val$item.description;
    Audio622100.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
