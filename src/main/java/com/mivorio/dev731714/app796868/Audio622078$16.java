package com.mivorio.dev731714.app796868;

final class Audio622078$16 implements StreamInfoTask2.DownloadListener {
	final Audio622078	owner;
	final AudioItem		item;


	Audio622078$16 (Audio622078 audio622078, AudioItem audioitem) {
		owner = audio622078;
		item = audioitem;
	}


	@Override
	public final void onTrackInfoReceived(TrackInfo2 trackinfo2) {
		Audio622078.access$3300(owner, item, trackinfo2);
	}


	@Override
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
