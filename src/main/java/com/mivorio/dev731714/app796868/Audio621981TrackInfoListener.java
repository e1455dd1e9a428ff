/*
 * Receives stream metadata for one audio item, copies it with the item's title and description
 * into the owner's track-info fields, and opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio621981TrackInfoListener
  implements TrackInfoListener
{
  private final Audio621981 owner;
  private final AudioItem item;

  Audio621981TrackInfoListener(Audio621981 paramAudio621981, AudioItem paramAudioItem)
  {
    this.owner = paramAudio621981;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoUpdated(StreamMetadata trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.pendingLoader = null;
    this.owner.trackInfoTitle = this.item.title;
    // Null metadata still shows the dialog, with artist, album and year left empty.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    // Cleared just before showDialog so the pending request is marked finished once the dialog
    // opens.
    this.owner.pendingItem = null;
    this.owner.showDialog(2);
  }
}
