package com.mivorio.dev731714.app796868;

final class Audio622000TrackInfoFallbackRunnable implements Runnable {
final Audio622000 this$0;
final AudioItem val$audioItem;
Audio622000TrackInfoFallbackRunnable(Audio622000 audio, AudioItem item)
{
  this$0 = audio;
  val$audioItem = item;
}
@Override
public final void run()
{
  this$0.removeDialog(3); 
  Audio622000.access$5300(this$0); 
  Audio622000.access$5500(this$0); 
  this$0.trackInfoTitle = val$audioItem.title;
  this$0.trackInfoArtist = "";
  this$0.trackInfoAlbum = "";
  this$0.trackInfoYear = "";
  this$0.trackInfoShoutcast = "";
  this$0.trackInfoDescription = val$audioItem.description;
  Audio622000.access$5100(this$0); 
  // The flag is set before dialog 2 is shown.
  this$0.showingTrackInfo = true;
  this$0.showDialog(2);
}
}
