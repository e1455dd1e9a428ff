/*
 * Applies a lookup result for one item. It closes dialog 3, cancels the lookup, sets the title and
 * URL from the item and the tags from the result, pushes them into the views with
 * SetUiElementValues, and opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622121TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio622121 audio;
  final AudioItem item;
  
  Audio622121TrackInfoLoadedListener(Audio622121 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.cancelTrackInfoLookup();
    this.audio.trackTitle = this.item.title;
    // A null result blanks artist, album and genre; the comment field is blank in either case.
    if (trackInfo != null)
    {
      this.audio.trackArtist = trackInfo.artist;
      this.audio.trackAlbum = trackInfo.album;
      this.audio.trackGenre = trackInfo.genre;
    }
    else
    {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackGenre = "";
    }
    this.audio.trackComment = "";
    this.audio.trackUrl = this.item.url;
    this.audio.SetUiElementValues();
    this.audio.trackInfoLoaded = true;
    // prepareTrackInfoDialog runs after the fields and views are set and before showDialog(2).
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
