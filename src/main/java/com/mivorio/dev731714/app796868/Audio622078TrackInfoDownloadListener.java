package com.mivorio.dev731714.app796868;

final class Audio622078TrackInfoDownloadListener implements TrackInfoListener {
	final Audio622078	owner;
	final AudioItem		item;


	Audio622078TrackInfoDownloadListener (Audio622078 audio622078, AudioItem audioitem) {
		owner = audio622078;
		item = audioitem;
	}


	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackinfo2) {
		owner.showTrackInfo(item, trackinfo2);
	}


	public final void onDownloadFailed(String s, int i) {
		switch (i) {
		default:
			break;

		// Only codes -1 and -3 keep the returned text in lastBadHtml; other codes are ignored.
		case -1:
		case -3:
			owner.lastBadHtml = s;
			break;
		}
	}
}
