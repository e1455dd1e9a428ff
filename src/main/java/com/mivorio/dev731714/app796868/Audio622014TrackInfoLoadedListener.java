/*
 * Fills Audio622014's track fields from a StreamMetadata update and shows dialog 2. Title and
 * description come from the item, and artist, album and year come from the update.
 */
package com.mivorio.dev731714.app796868;

final class Audio622014TrackInfoLoadedListener implements TrackInfoListener {
final AudioItem item;
final Audio622014 audio;
Audio622014TrackInfoLoadedListener(Audio622014 audio, AudioItem item) {
this.audio=audio;
this.item=item;
}
@Override
public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
this.audio.removeDialog(3);
this.audio.infoTask = null;
this.audio.trackTitle = this.item.title;
// A null update leaves artist, album and year as empty strings, and shoutcast is emptied either
// way.
if (trackInfo != null) {
this.audio.trackArtist = trackInfo.artist;
this.audio.trackAlbum = trackInfo.album;
this.audio.trackYear = trackInfo.year;
} else {
this.audio.trackArtist = "";
this.audio.trackAlbum = "";
this.audio.trackYear = "";
}
this.audio.trackShoutcast = "";
this.audio.trackDescription = this.item.description;
this.audio.trackInfoScrollY = 0;
this.audio.showingTrackInfo = true;
this.audio.pendingItem = null;
this.audio.showDialog(2);
}
}
