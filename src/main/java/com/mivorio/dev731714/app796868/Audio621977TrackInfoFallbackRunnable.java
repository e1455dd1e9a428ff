/*
 * Opens dialog 2 for an item without lookup data, showing only its title and url and blanking
 * artist, album, genre and comment.
 */
package com.mivorio.dev731714.app796868;

final class Audio621977TrackInfoFallbackRunnable implements Runnable {
   Audio621977TrackInfoFallbackRunnable(Audio621977 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audio621977.access$5300(this.outer);
      // access$5500 runs here before the fields are filled, while the loaded listener runs it
      // after access$5100.
      Audio621977.access$5500(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoGenre = "";
      this.outer.trackInfoComment = "";
      this.outer.trackInfoUrl = this.item.url;
      Audio621977.access$5100(this.outer);
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }

   final Audio621977 outer;
   final AudioItem item;
}
