package com.mivorio.dev731714.app796868;

final class Audio316201$18 implements Runnable {

	final Audio316201 outer;
	final AudioItem track;

	Audio316201$18(Audio316201 audio, AudioItem item) {
		this.outer = audio;
		this.track = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio316201.clearTrackInfoTask(this.outer);
		Audio316201.refreshTrackInfoState(this.outer);
		this.outer.infoTitle = this.track.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoComment = "";
		this.outer.infoDescription = this.track.description;
		Audio316201.prepareTrackInfoDialog(this.outer);
		this.outer.trackInfoShown = true;
		this.outer.showDialog(2);
	}
}
