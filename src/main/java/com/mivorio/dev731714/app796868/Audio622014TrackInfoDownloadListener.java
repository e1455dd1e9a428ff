/*
 * Forwards StreamMetadata updates with the stored item to Audio622014.showTrackInfo and keeps a
 * failing url in lastBadUrl.
 */
package com.mivorio.dev731714.app796868;

final class Audio622014TrackInfoDownloadListener implements TrackInfoListener {
final AudioItem item;
final Audio622014 audio;
Audio622014TrackInfoDownloadListener(Audio622014 audio, AudioItem item) {
this.audio=audio;
this.item=item;
}
@Override
public final void onTrackInfoUpdated(StreamMetadata info) {
this.audio.showTrackInfo(this.item, info);
}
public final void onFailure(String url, int errorCode) {
// Codes other than -3 and -1 leave lastBadUrl unchanged.
if (errorCode != -3 && errorCode != -1) return;
this.audio.lastBadUrl = url;
}
}
