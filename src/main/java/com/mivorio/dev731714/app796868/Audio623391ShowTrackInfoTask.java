package com.mivorio.dev731714.app796868;

final class ShowTrackInfoTask implements Runnable {
ShowTrackInfoTask(Audio623391 owner, AudioItem track) {
this.owner = owner;
this.track = track;
}

final Audio623391 owner;
final AudioItem track;

/**
 * Fills only the title and description from the track and leaves the other fields empty. Unlike
 * the loaded listener, it notifies before setting the fields.
 */
@Override
public final void run() {
owner.removeDialog(3);
owner.clearPendingTrack();
Audio623391.notifyTrackInfoChanged(owner);

owner.trackTitle = track.title;
owner.trackArtist = "";
owner.trackAlbum = "";
owner.trackYear = "";
owner.trackShoutcast = "";
owner.trackDescription = track.description;

Audio623391.prepareTrackInfo(owner);
owner.showingTrackInfo = true;
owner.showDialog(2);
}
}
