/*
 * Opens dialog 2 for an AudioItem with no fetched details, filling the title and url from the item
 * and blanking artist, album, year and notes.
 */
package com.mivorio.dev731714.app796868;

final class Audio622110TrackInfoFallbackRunnable implements Runnable {
  final Audio622110 activity;
  final AudioItem item;

  Audio622110TrackInfoFallbackRunnable(Audio622110 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Audio622110.stopTrackInfoRequest(activity);
    // releaseTrackInfoTask runs before the fields here, but just before showDialog(2) in the
    // loaded listener.
    Audio622110.releaseTrackInfoTask(activity);
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackNotes = "";
    activity.trackUrl = item.url;
    Audio622110.updateTrackInfoFields(activity);
    activity.trackInfoReady = true;
    activity.showDialog(2);
  }
}
