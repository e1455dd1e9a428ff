/*
 * Routes Audio621996 metadata updates to showTrackInfo with the bound item, and records failure
 * html on the activity.
 */
package com.mivorio.dev731714.app796868;

final class Audio621996TrackInfoDownloadListener implements TrackInfoListener
{
   final Audio621996 audio;
   final AudioItem item;

   Audio621996TrackInfoDownloadListener(Audio621996 audio621996, AudioItem audioitem)
   {
      this.audio = audio621996;
      this.item = audioitem;
   }

   @Override
   public final void onTrackInfoUpdated(StreamMetadata trackInfo)
   {
      this.audio.showTrackInfo(this.item, trackInfo);
   }

   public final void onDownloadFailed(String html, int code)
   {
      // Codes other than -3 and -1 leave lastBadHtml unchanged.
      if (code == -3 || code == -1)
      {
         this.audio.lastBadHtml = html;
      }
   }
}
