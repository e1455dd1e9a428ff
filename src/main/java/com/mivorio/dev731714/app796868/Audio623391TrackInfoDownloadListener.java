/*
 * Passes track info results to the owner: an update hands the track and its metadata to
 * showTrackInfo, and a failed download may record its URL in lastBadHtml.
 */
package com.mivorio.dev731714.app796868;

final class Audio623391TrackInfoDownloadListener implements TrackInfoListener {
Audio623391TrackInfoDownloadListener(Audio623391 owner, AudioItem track) {
this.owner = owner;
this.track = track;
}

final Audio623391 owner;
final AudioItem track;

@Override
public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
owner.showTrackInfo(track, trackInfo);
}

/**
 * Any other error code is ignored and leaves lastBadHtml unchanged.
 */
public final void onDownloadFailed(String url, int errorCode) {
// Only error codes -3 and -1 record the failing URL.
switch (errorCode) {
case -3:
case -1: {
	owner.lastBadHtml = url;
}
break;
}
}
}
