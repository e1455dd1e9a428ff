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
   public final void onTrackInfoUpdated(StreamMetadata trackinfo2)
   {
      this.audio.showTrackInfo(this.item, trackinfo2);
   }

   public final void onDownloadFailed(String s, int i)
   {
      // The text is kept in lastBadHtml only for codes -3 and -1. All other codes are ignored.
      if (i == -3 || i == -1)
      {
         this.audio.lastBadHtml = s;
      }
   }
}
