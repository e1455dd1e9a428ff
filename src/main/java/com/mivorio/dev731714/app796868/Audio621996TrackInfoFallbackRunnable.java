package com.mivorio.dev731714.app796868;

final class Audio621996TrackInfoFallbackRunnable
   implements Runnable
{
   final Audio621996 audio;
   final AudioItem item;

   Audio621996TrackInfoFallbackRunnable(Audio621996 audio621996, AudioItem audioitem)
   {
      this.audio = audio621996;
      this.item = audioitem;
   }

   @Override
   public final void run()
   {
      this.audio.removeDialog(3);
      this.audio.infoTask = null;
      this.audio.trackInfoItem = null;
      // Every track-info field except title and description is blank here, as in the null case of
      // Audio621996TrackInfoLoadedListener.
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      // Set before showDialog(2), matching the order in Audio621996TrackInfoLoadedListener.
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
