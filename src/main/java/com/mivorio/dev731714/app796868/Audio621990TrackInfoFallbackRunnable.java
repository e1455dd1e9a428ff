package com.mivorio.dev731714.app796868;

/**
 * Fallback that shows the info dialog with only title and path, the same outcome as a null
 * trackInfo in Audio621990TrackInfoLoadedListener.
 */
final class Audio621990TrackInfoFallbackRunnable implements Runnable{
	
	final Audio621990 activity;
	final AudioItem item;
	
	Audio621990TrackInfoFallbackRunnable(Audio621990 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void run() {
		this.activity.removeDialog(3);
		Audio621990.resetTrackInfo(this.activity);
		Audio621990.clearSelection(activity);
		this.activity.infoTitle = item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoGenre = "";
		this.activity.infoComment = "";
		this.activity.infoPath = item.path;
		Audio621990.updateTrackInfo(this.activity);
		this.activity.trackInfoShown = true;
		this.activity.showDialog(2);
	}
	
}
