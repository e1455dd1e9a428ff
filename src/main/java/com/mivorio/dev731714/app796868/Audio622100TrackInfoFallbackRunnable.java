/*
 * Runnable that shows dialog 2 without any track info result, using the item's title and
 * description and empty artist, album, year and Shoutcast.
 */
package com.mivorio.dev731714.app796868;

final class Audio622100TrackInfoFallbackRunnable implements Runnable {
  final Audio622100 audio;
  final AudioItem item;

  Audio622100TrackInfoFallbackRunnable(Audio622100 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Audio622100.access$5300(audio);
    // Here access$5500 comes before the fields are set, whereas the loaded listener calls it after
    // showingTrackInfo.
    Audio622100.access$5500(audio);
    audio.trackInfoTitle = this.item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = this.item.description;
    Audio622100.access$5100(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
