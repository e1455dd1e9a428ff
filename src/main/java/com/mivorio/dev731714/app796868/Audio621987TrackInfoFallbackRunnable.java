/*
 * Shows dialog 2 for an Audio621987 item with only its title and url when no track info exists.
 * Dialog 3 closes, the owner's access$5300 and access$5500 run, and the other fields are blanked
 * before access$5100 runs.
 */
package com.mivorio.dev731714.app796868;

final class Audio621987TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio621987 audio;
  final AudioItem item;

  Audio621987TrackInfoFallbackRunnable(Audio621987 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio621987.access$5300(this.audio);
    // Here access$5500 runs before the fields are set, whereas the loaded listener calls it after
    // trackInfoLoaded.
    Audio621987.access$5500(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoGenre = "";
    this.audio.trackInfoComment = "";
    this.audio.trackInfoUrl = this.item.url;
    Audio621987.access$5100(this.audio);
    this.audio.trackInfoLoaded = true;
    this.audio.showDialog(2);
  }
}
