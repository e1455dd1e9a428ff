/*
 * Shows the activity's track info for one item using only its title and description, with the
 * artist, album, year and shoutcast fields blank.
 */
package com.mivorio.dev731714.app796868;

final class Audio621988_RefreshTrackInfo
implements
  Runnable
{
  final AudioItem item;
  final Audio621988 activity;

  Audio621988_RefreshTrackInfo(Audio621988 audio, AudioItem item)
  {
    super();
    activity = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3); // track info getting dialog
    activity.resetTrackInfo();
    
    activity.updateTitle();

    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.viewTrackInfo();
    // Set after viewTrackInfo has filled the view and before dialog 2 is shown.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }

}
