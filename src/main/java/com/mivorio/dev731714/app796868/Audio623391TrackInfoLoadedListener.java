package com.mivorio.dev731714.app796868;

final class Audio623391TrackInfoLoadedListener implements TrackInfoListener {
Audio623391TrackInfoLoadedListener(Audio623391 owner, AudioItem track) {
this.owner = owner;
this.track = track;
}

final Audio623391 owner;
final AudioItem track;

/**
 * Title and description always come from the track. A null trackInfo blanks the artist, album and
 * year. The pending item is cleared only after all fields are set.
 */
@Override
public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
owner.removeDialog(3);
owner.trackInfoTask = null;

owner.trackInfoTitle = track.title;
if (trackInfo != null) {
	owner.trackInfoArtist = trackInfo.artist;
	owner.trackInfoAlbum = trackInfo.album;
	owner.trackInfoYear = trackInfo.year;
} else {
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
}
owner.trackInfoShoutcast = "";
owner.trackInfoDescription = track.description;

owner.trackInfoScrollY = 0;
owner.showingTrackInfo = true;
owner.trackInfoItem = null;
owner.showDialog(2);
}
}
