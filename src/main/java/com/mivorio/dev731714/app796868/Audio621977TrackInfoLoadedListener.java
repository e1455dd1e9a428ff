/*
 * After a lookup, fills Audio621977's fields with the item's title and url and the result's
 * artist, album and genre. It then calls access$5100, sets showingTrackInfo and calls access$5500
 * before showing dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio621977TrackInfoLoadedListener implements TrackInfoListener {
   Audio621977TrackInfoLoadedListener(Audio621977 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      Audio621977.access$5300(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      // A null result sets the three tag fields to empty strings, so no earlier values remain.
      if(info != null) {
         this.outer.trackInfoArtist = info.artist;
         this.outer.trackInfoAlbum = info.album;
         this.outer.trackInfoGenre = info.genre;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoGenre = "";
      }

      this.outer.trackInfoComment = "";
      this.outer.trackInfoUrl = this.item.url;
      Audio621977.access$5100(this.outer);
      this.outer.showingTrackInfo = true;
      Audio621977.access$5500(this.outer);
      this.outer.showDialog(2);
   }

   final Audio621977 outer;
   final AudioItem item;
}
