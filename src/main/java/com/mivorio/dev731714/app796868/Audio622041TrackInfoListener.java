/*
 * Fills Audio622041's track fields for the captured item when onTrackInfoLoaded fires and shows
 * dialog 2. Title and description come from the item, and artist, album and genre come from
 * trackInfo when it is non-null.
 */
package com.mivorio.dev731714.app796868;

final class Audio622041TrackInfoListener
implements TrackInfoListener {
  
  final Audio622041 audio;
  final AudioItem item;
  
  Audio622041TrackInfoListener(final Audio622041 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
    audio.removeDialog(3);
    Audio622041.access$5300(audio);
    audio.trackTitle = item.title;
    if (trackInfo != null) {
      audio.trackArtist = trackInfo.artist;
      audio.trackAlbum = trackInfo.album;
      audio.trackGenre = trackInfo.genre;
    } else {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackGenre = "";
    }
    // trackComment is always blanked, and access$5500 runs only after trackInfoDialogPending is
    // set.
    audio.trackComment = "";
    audio.trackDescription = item.description;
    Audio622041.access$5100(audio);
    audio.trackInfoDialogPending = true;
    Audio622041.access$5500(audio);
    audio.showDialog(2);
  }
}
