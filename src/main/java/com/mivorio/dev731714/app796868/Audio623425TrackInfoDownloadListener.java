/*
 * Receives a track download for one item: the downloaded info goes with the bound item to
 * Audio623425 through access$3300, and onStatus may store the message in downloadMessage.
 */
package com.mivorio.dev731714.app796868;

final class Audio623425TrackInfoDownloadListener implements TrackLoader.DownloadListener {
	final Audio623425 audio;
	final AudioItem item;
	
	Audio623425TrackInfoDownloadListener(Audio623425 audio,AudioItem audioItem){
		this.audio = audio;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackDownloaded(TrackInfo2 info) {
		Audio623425.access$3300(this.audio,this.item, info);
	}
	
	@Override
	public final void onStatus(String message, int id) {
		// Only ids -3 and -1 update downloadMessage. All other ids are ignored.
		if (id == -3 || id == -1) {
			this.audio.downloadMessage = message;
		}
	}
}
