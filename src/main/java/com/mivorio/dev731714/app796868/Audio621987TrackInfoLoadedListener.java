/*
 * Writes a loaded TrackInfo for the bound item into the Audio621987 fields and opens dialog 2
 * after closing dialog 3. The owner's access$5300 runs before the fields are set, access$5100 runs
 * after them, and access$5500 runs after trackInfoLoaded is set.
 */
package com.mivorio.dev731714.app796868;

final class Audio621987TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio621987 audio;
  final AudioItem item;

  Audio621987TrackInfoLoadedListener(Audio621987 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio621987.access$5300(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // A null trackInfo blanks artist, album and genre rather than keeping an earlier item's
    // values.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoGenre = trackInfo.genre;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoGenre = "";
    }
    this.audio.trackInfoComment = "";
    this.audio.trackInfoUrl = this.item.url;
    Audio621987.access$5100(this.audio);
    this.audio.trackInfoLoaded = true;
    Audio621987.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
