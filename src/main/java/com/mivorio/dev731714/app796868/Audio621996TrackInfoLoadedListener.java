/*
 * Turns a finished track-info lookup for one AudioItem into the owner's dialog state. It removes
 * dialog 3, clears infoTask and trackInfoItem, fills the trackInfo fields, resets trackInfoScrollY
 * and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio621996TrackInfoLoadedListener
   implements TrackInfoListener
{
   final Audio621996 audio;
   final AudioItem item;

   Audio621996TrackInfoLoadedListener(Audio621996 audio621996, AudioItem audioitem)
   {
      this.audio = audio621996;
      this.item = audioitem;
   }

   @Override
   public final void onTrackInfoUpdated(StreamMetadata trackinfo)
   {
      this.audio.removeDialog(3);
      this.audio.infoTask = null;
      this.audio.trackInfoTitle = this.item.title;
      // A null result still opens dialog 2, with empty artist, album and year instead of nulls;
      // title and description always come from the item.
      if (trackinfo != null)
      {
         this.audio.trackInfoArtist = trackinfo.artist;
         this.audio.trackInfoAlbum = trackinfo.album;
         this.audio.trackInfoYear = trackinfo.year;
      } else
      {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.trackInfoItem = null;
      this.audio.showDialog(2);
   }
}
