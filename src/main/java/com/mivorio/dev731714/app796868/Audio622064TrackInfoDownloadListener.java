/*
 * Relays a TrackLoader download result to audio.showTrackInfo for the stored item. On an error
 * with code -3 or -1 it saves the string in lastBadPage; other codes are ignored.
 */
package com.mivorio.dev731714.app796868;

final class Audio622064TrackInfoDownloadListener implements TrackLoader.DownloadListener {
	final Audio622064 audio;
	final AudioItem item;
	
	Audio622064TrackInfoDownloadListener(Audio622064 audio622064, AudioItem audioitem) {
		this.audio = audio622064;
		this.item = audioitem;
	}
	
	@Override
	public final void onItemResult(TrackInfo2 trackinfo2) {
		audio.showTrackInfo(item, trackinfo2);	}
	
	@Override
	public final void onItemError(String s, int i) {
		if (i == -3 || i == -1)
			audio.lastBadPage = s;	}
}
