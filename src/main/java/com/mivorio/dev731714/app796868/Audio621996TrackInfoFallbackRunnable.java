package com.mivorio.dev731714.app796868;

final class Audio621996TrackInfoFallbackRunnable
   implements Runnable
{
   final Audio621996 this$0;
   final AudioItem val$item;

   Audio621996TrackInfoFallbackRunnable(Audio621996 audio621996, AudioItem audioitem)
   {
      this.this$0 = audio621996;
      this.val$item = audioitem;
   }

   @Override
   public final void run()
   {
      this.this$0.removeDialog(3);
      this.this$0.infoTask = null;
      this.this$0.trackInfoItem = null;
      // Every track-info field except title and description is blank here, as in the null case of
      // Audio621996TrackInfoLoadedListener.
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      // Set before showDialog(2), matching the order in Audio621996TrackInfoLoadedListener.
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
