package com.mivorio.dev731714.app796868;

final class Audio316201$16 implements StreamInfoTask2.DownloadListener {

	final Audio316201 outer;
	final AudioItem track;

	Audio316201$16(Audio316201 audio, AudioItem item) {
		this.outer = audio;
		this.track = item;
	}

	@Override
	public final void onDownloadComplete(TrackInfo2 info) {
		Audio316201.showTrackInfo(this.outer, this.track, info);
	}

	@Override
	public final void onDownloadFailed(String message, int code) {
		// Only codes -3 and -1 keep the message on the activity; other failures are dropped.
		if(code == -3 || code == -1) {
			this.outer.trackInfoError = message;
		}

	}
}
