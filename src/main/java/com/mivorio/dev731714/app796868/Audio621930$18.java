package com.mivorio.dev731714.app796868;

final class Audio621930$18 implements Runnable {

	final Audio621930 outer;
	final AudioItem track;

	Audio621930$18(Audio621930 audio, AudioItem item) {
		this.outer = audio;
		this.track = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio621930.clearTrackInfoTask(this.outer);
		Audio621930.refreshTrackInfoState(this.outer);
		this.outer.infoTitle = this.track.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoComment = "";
		this.outer.infoDescription = this.track.description;
		Audio621930.prepareTrackInfoDialog(this.outer);
		this.outer.trackInfoShown = true;
		this.outer.showDialog(2);
	}
}
