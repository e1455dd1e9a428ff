/*
 * Copies the item's trackId and trackType, plus any fetched artist, album and details, into
 * Audio622053 when onTrackInfo fires. It then sets infoLoaded and shows dialog 2 after removing
 * dialog 3.
 */
package com.mivorio.dev731714.app796868;

final class Audio622053TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio622053 audio;
  final AudioItem item;

  Audio622053TrackInfoLoadedListener(Audio622053 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    Audio622053.access$5300(audio);
    audio.trackId = item.trackId;
    // A null trackInfo gives empty artist, album and details, and description is always blanked.
    if (trackInfo != null) {
      audio.artist = trackInfo.artist;
      audio.album = trackInfo.album;
      audio.details = trackInfo.details;
    } else {
      audio.artist = "";
      audio.album = "";
      audio.details = "";
    }
    audio.description = "";
    audio.trackType = item.trackType;
    Audio622053.access$5100(audio);
    audio.infoLoaded = true;
    Audio622053.access$5500(audio);
    audio.showDialog(2);
  }
}
