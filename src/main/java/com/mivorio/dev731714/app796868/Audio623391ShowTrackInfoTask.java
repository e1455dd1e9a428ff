package com.mivorio.dev731714.app796868;

final class Audio623391ShowTrackInfoTask implements Runnable {
Audio623391ShowTrackInfoTask(Audio623391 owner, AudioItem track) {
this.owner = owner;
this.track = track;
}

final Audio623391 owner;
final AudioItem track;

/**
 * Fills only the title and description from the track and leaves the other fields empty. Unlike
 * the loaded listener, it clears the pending item before setting the fields.
 */
@Override
public final void run() {
owner.removeDialog(3);
owner.trackInfoTask = null;
owner.trackInfoItem = null;

owner.trackInfoTitle = track.title;
owner.trackInfoArtist = "";
owner.trackInfoAlbum = "";
owner.trackInfoYear = "";
owner.trackInfoShoutcast = "";
owner.trackInfoDescription = track.description;

owner.trackInfoScrollY = 0;
owner.showingTrackInfo = true;
owner.showDialog(2);
}
}
