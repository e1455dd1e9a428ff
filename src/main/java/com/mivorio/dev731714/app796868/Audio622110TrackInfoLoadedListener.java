/*
 * Applies a track-info result for one AudioItem to Audio622110: dialog 3 is removed, the fields
 * are filled, updateTrackInfoFields runs and dialog 2 opens.
 */
package com.mivorio.dev731714.app796868;

final class Audio622110TrackInfoLoadedListener implements TrackInfoListener {
  final Audio622110 activity;
  final AudioItem item;

  Audio622110TrackInfoLoadedListener(Audio622110 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    Audio622110.stopTrackInfoRequest(activity);
    activity.trackTitle = item.title;
    if (trackInfo != null) {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackYear = trackInfo.year;
    } else {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    }
    activity.trackNotes = "";
    activity.trackUrl = item.url;
    // updateTrackInfoFields runs only once all fields are assigned.
    Audio622110.updateTrackInfoFields(activity);
    activity.trackInfoReady = true;
    Audio622110.releaseTrackInfoTask(activity);
    activity.showDialog(2);
  }
}
