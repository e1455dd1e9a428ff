/*
 * Shows dialog 2 for item when no track info is available. Only the title and description come
 * from the item, and every other trackInfo field is blanked.
 */
package com.mivorio.dev731714.app796868;

final class Audio622000TrackInfoFallbackRunnable implements Runnable {
final Audio622000 audio;
final AudioItem item;
Audio622000TrackInfoFallbackRunnable(Audio622000 audio, AudioItem item)
{
  this.audio = audio;
  this.item = item;
}
@Override
public final void run()
{
  audio.removeDialog(3); 
  Audio622000.access$5300(audio); 
  Audio622000.access$5500(audio); 
  audio.trackInfoTitle = item.title;
  audio.trackInfoArtist = "";
  audio.trackInfoAlbum = "";
  audio.trackInfoYear = "";
  audio.trackInfoShoutcast = "";
  audio.trackInfoDescription = item.description;
  // access$5100 runs after every field is assigned, and before showingTrackInfo and showDialog(2).
  Audio622000.access$5100(audio); 
  // The flag is set before dialog 2 is shown.
  audio.showingTrackInfo = true;
  audio.showDialog(2);
}
}
