package com.mivorio.dev731714.app796868;

final class Audio622000TrackInfoLoadedListener implements TrackInfoListener {
final Audio622000 this$0;
final AudioItem val$audioItem;
Audio622000TrackInfoLoadedListener(Audio622000 audio, AudioItem item)
{
  this$0 = audio;
  val$audioItem = item;
}
@Override
public final void onTrackInfo(TrackInfo trackInfo)
{
  this$0.removeDialog(3); 
  Audio622000.access$5300(this$0); 
  this$0.trackInfoTitle = val$audioItem.title;
  // With no track info, artist, album and year are blanked so values from an earlier track are not
  // shown. Title and description always come from the audio item.
  if(trackInfo != null)
  {
    this$0.trackInfoArtist = trackInfo.artist;
    this$0.trackInfoAlbum = trackInfo.album;
    this$0.trackInfoYear = trackInfo.year;
  }
  else
  {
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
  } 
  this$0.trackInfoShoutcast = "";
  this$0.trackInfoDescription = val$audioItem.description;
  Audio622000.access$5100(this$0); 
  // The flag is set before dialog 2 is shown.
  this$0.showingTrackInfo = true;
  Audio622000.access$5500(this$0); 
  this$0.showDialog(2);
}
}
