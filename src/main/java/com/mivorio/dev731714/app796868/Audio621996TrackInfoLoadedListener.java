package com.mivorio.dev731714.app796868;

final class Audio621996TrackInfoLoadedListener
   implements TrackInfoListener
{
   final Audio621996 this$0;
   final AudioItem val$item;

   Audio621996TrackInfoLoadedListener(Audio621996 audio621996, AudioItem audioitem)
   {
      this.this$0 = audio621996;
      this.val$item = audioitem;
   }

   @Override
   public final void onTrackInfoUpdated(StreamMetadata trackinfo)
   {
      this.this$0.removeDialog(3);
      this.this$0.infoTask = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null result leaves artist, album and year as empty strings instead of null, so later
      // display code gets no nulls.
      if (trackinfo != null)
      {
         this.this$0.trackInfoArtist = trackinfo.artist;
         this.this$0.trackInfoAlbum = trackinfo.album;
         this.this$0.trackInfoYear = trackinfo.year;
      } else
      {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }
      // Cleared on every call, whatever the result holds.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.trackInfoItem = null;
      // Dialog 3 is removed before dialog 2 is shown.
      this.this$0.showDialog(2);
   }
}
