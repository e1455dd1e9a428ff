package com.mivorio.dev731714.app796868;

final class TrackInfoLoadedListener implements TrackInfoListener {
TrackInfoLoadedListener(Audio623391 owner, AudioItem track) {
this.owner = owner;
this.track = track;
}

final Audio623391 owner;
final AudioItem track;

/**
 * Title and description always come from the track. A null trackInfo blanks the artist, album and
 * year. The change is notified only after all fields are set.
 */
@Override
public final void onTrackInfoLoaded(TrackInfo trackInfo) {
owner.removeDialog(3);
owner.clearPendingTrack();

owner.trackTitle = track.title;
if (trackInfo != null) {
	owner.trackArtist = trackInfo.artist;
	owner.trackAlbum = trackInfo.album;
	owner.trackYear = trackInfo.year;
} else {
	owner.trackArtist = "";
	owner.trackAlbum = "";
	owner.trackYear = "";
}
owner.trackShoutcast = "";
owner.trackDescription = track.description;

Audio623391.prepareTrackInfo(owner);
owner.showingTrackInfo = true;
Audio623391.notifyTrackInfoChanged(owner);
owner.showDialog(2);
}
}
