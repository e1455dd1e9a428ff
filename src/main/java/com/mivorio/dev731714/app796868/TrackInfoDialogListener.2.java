package com.mivorio.dev731714.app796868;

/**
 * Fills the owner's track info fields and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoDialogListener implements TrackInfoListener
{
  final Audio622406 owner;
  final AudioItem item;
  TrackInfoDialogListener(Audio622406 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Removing dialog 3 and resetting the fields first means no values from a previous track
    // remain.
    owner.removeDialog(3);
    owner.resetTrackInfoFields();
    owner.trackInfoTitle = item.c;
    if(trackInfo != null) {
      owner.trackInfoArtist = trackInfo.c;
      owner.trackInfoAlbum = trackInfo.d;
      owner.trackInfoYear = trackInfo.e;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.d;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }
}
