package com.mivorio.dev731714.app796868;

final class Audio622084TrackInfoLoadedListener implements TrackInfoListener
{
    Audio622084TrackInfoLoadedListener(Audio622084 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoUpdated(StreamMetadata trackinfo)
  {
    // Closes dialog 3 and lets go of the finished task before filling the fields in.
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.trackInfoTitle = item.title;
    // When the info is null, artist, album and year are blank; title and description always come
    // from the item.
    if(trackinfo != null)
    {
      activity.trackInfoArtist = trackinfo.artist;
      activity.trackInfoAlbum = trackinfo.album;
      activity.trackInfoYear = trackinfo.year;
    } else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The scroll is reset and the pending item cleared before dialog 2 opens.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.pendingItem = null;
    activity.showDialog(2);
  }

  final Audio622084 activity;
  final AudioItem item;
}
