/*
 * Receives the tags read for one AudioItem, fills the activity's track info fields from them, and
 * shows dialog 2. The title and description always come from the item.
 */
package com.mivorio.dev731714.app796868;

final class Audio621988_TrackInfoListener
implements
  TrackTagsListener 
{
  final AudioItem item;
  final Audio621988 activity;

  Audio621988_TrackInfoListener(Audio621988 audio, AudioItem item){
    super();
    activity = audio;
    this.item = item;
  }

  @Override
  public final void onTagsRead(final TrackTags trackInfo)
  {
        activity.removeDialog(3); // track info getting dialog
        activity.resetTrackInfo();

        activity.trackInfoTitle = item.title;
        // Null tags give a blank artist, album and year instead of failing.
        if (trackInfo != null) {
          activity.trackInfoArtist = trackInfo.artist;
          activity.trackInfoAlbum = trackInfo.album;
          activity.trackInfoYear = trackInfo.year;
        } else {
          activity.trackInfoArtist = "";
          activity.trackInfoAlbum = "";
          activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        activity.viewTrackInfo();

        activity.showingTrackInfo = true;
        // Called after the flag is set, unlike Audio621988_RefreshTrackInfo, which calls
        // updateTitle before filling the fields.
        activity.updateTitle();
        activity.showDialog(2); // show track info dialog
  }
}
