/*
 * Shows dialog 2 with only the item's title and description, blanking artist, album, year and
 * shoutcast.
 */
package com.mivorio.dev731714.app796868;

final class Audio622014TrackInfoFallbackRunnable implements Runnable {
final AudioItem item;
final Audio622014 audio;
Audio622014TrackInfoFallbackRunnable(Audio622014 audio, AudioItem item) {
this.audio=audio;
this.item=item;
}
@Override
public final void run() {
this.audio.removeDialog(3);
// pendingItem is cleared here before the fields are set, while the loaded listener clears it last.
this.audio.infoTask = null;
this.audio.pendingItem = null;
this.audio.trackTitle = item.title;
this.audio.trackArtist = "";
this.audio.trackAlbum = "";
this.audio.trackYear = "";
this.audio.trackShoutcast = "";
this.audio.trackDescription = item.description;
this.audio.trackInfoScrollY = 0;
this.audio.showingTrackInfo = true;
this.audio.showDialog(2);
}
}
