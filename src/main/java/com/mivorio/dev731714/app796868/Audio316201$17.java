package com.mivorio.dev731714.app796868;

final class Audio316201$17 implements TrackInfoListener {

	final Audio316201 outer;
	final AudioItem track;

	Audio316201$17(Audio316201 audio, AudioItem item) {
		this.outer = audio;
		this.track = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		Audio316201.clearTrackInfoTask(this.outer);
		this.outer.infoTitle = this.track.title;
		if(info != null) {
			this.outer.infoArtist = info.artist;
			this.outer.infoAlbum = info.album;
			this.outer.infoYear = info.year;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}

		this.outer.infoComment = "";
		this.outer.infoDescription = this.track.description;
		// All info fields are set before prepareTrackInfoDialog and showDialog(2) run.
		Audio316201.prepareTrackInfoDialog(this.outer);
		this.outer.trackInfoShown = true;
		Audio316201.refreshTrackInfoState(this.outer);
		this.outer.showDialog(2);
	}
}
