/*
 * Carries one AudioItem through a TrackLoader download for Audio621977. Results go with the item
 * to access$3300, and statuses -3 and -1 record their message in trackInfoError.
 */
package com.mivorio.dev731714.app796868;

final class Audio621977TrackInfoDownloadListener implements TrackLoader.DownloadListener {
   Audio621977TrackInfoDownloadListener(Audio621977 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo2 info) {
      Audio621977.access$3300(this.outer, this.item, info);
   }

   @Override
   public final void onStatus(String message, int code) {
      if(code == -3 || code == -1) {
         this.outer.trackInfoError = message;
      }

   }

   final Audio621977 outer;
   final AudioItem item;
}
