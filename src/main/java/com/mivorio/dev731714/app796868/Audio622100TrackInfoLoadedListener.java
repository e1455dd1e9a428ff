/*
 * Applies a finished track-info lookup for one AudioItem to Audio622100, filling the title,
 * artist, album, year and description, then opening dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622100TrackInfoLoadedListener implements TrackInfoListener {
  final Audio622100 audio;
  final AudioItem item;

  Audio622100TrackInfoLoadedListener(Audio622100 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    Audio622100.access$5300(audio);
    audio.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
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
    audio.trackInfoDescription = this.item.description;
    // access$5100 is called only after every field is assigned.
    Audio622100.access$5100(audio);
    audio.showingTrackInfo = true;
    Audio622100.access$5500(audio);
    audio.showDialog(2);
  }
}
