package com.mivorio.dev731714.app796868;

final class Audio621930$16 implements StreamInfoTask2.DownloadListener {

	final Audio621930 outer;
	final AudioItem track;

	Audio621930$16(Audio621930 audio, AudioItem item) {
		this.outer = audio;
		this.track = item;
	}

	@Override
	public final void onDownloadComplete(TrackInfo2 info) {
		Audio621930.showTrackInfo(this.outer, this.track, info);
	}

	@Override
	public final void onDownloadFailed(String message, int code) {
		// Only codes -3 and -1 keep the message on the activity; other failures are dropped.
		if(code == -3 || code == -1) {
			this.outer.trackInfoError = message;
		}

	}
}
