package com.mivorio.dev731714.app796868;

/**
 * Applies a TrackInfo result for one AudioItem to an Audio622000, removing dialog 3 and showing
 * dialog 2. The owner's access$5300, access$5100 and access$5500 are called at fixed points
 * between the field writes.
 */
final class Audio622000TrackInfoLoadedListener implements TrackInfoListener {
final Audio622000 audio;
final AudioItem item;
Audio622000TrackInfoLoadedListener(Audio622000 audio, AudioItem item)
{
  this.audio = audio;
  this.item = item;
}
@Override
public final void onTrackInfo(TrackInfo trackInfo)
{
  audio.removeDialog(3); 
  Audio622000.access$5300(audio); 
  audio.trackInfoTitle = item.title;
  // A null result leaves artist, album and year as empty strings, not null.
  if(trackInfo != null)
  {
    audio.trackInfoArtist = trackInfo.artist;
    audio.trackInfoAlbum = trackInfo.album;
    audio.trackInfoYear = trackInfo.year;
  }
  else
  {
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
  } 
  audio.trackInfoShoutcast = "";
  audio.trackInfoDescription = item.description;
  Audio622000.access$5100(audio); 
  audio.showingTrackInfo = true;
  Audio622000.access$5500(audio); 
  audio.showDialog(2);
}
}
