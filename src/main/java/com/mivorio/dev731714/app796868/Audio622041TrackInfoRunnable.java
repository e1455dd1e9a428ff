/*
 * Shows dialog 2 for an item without fetched track info. It removes dialog 3 and calls access$5300
 * and access$5500 before assigning fields, then takes title and description from the item and
 * leaves the other fields empty.
 */
package com.mivorio.dev731714.app796868;

final class Audio622041TrackInfoRunnable
implements Runnable {
  
  final Audio622041 audio;
  final AudioItem item;
  
  Audio622041TrackInfoRunnable(final Audio622041 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Audio622041.access$5300(audio);
    Audio622041.access$5500(audio);
    audio.trackTitle = item.title;
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackGenre = "";
    audio.trackComment = "";
    audio.trackDescription = item.description;
    Audio622041.access$5100(audio);
    audio.trackInfoDialogPending = true;
    audio.showDialog(2);
  }
}
