/*
 * Hands a loaded TrackInfo2 and the bound item to Audio621992.access$3300, and keeps failure html
 * on the activity.
 */
package com.mivorio.dev731714.app796868;

final class Audio621992TrackInfoDownloadListener implements TrackLoader.DownloadListener 
{
	Audio621992TrackInfoDownloadListener(Audio621992 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio621992 audio;
	final AudioItem item;
	
	@Override
	public final void onResult(TrackInfo2 trackInfo2) {
		Audio621992.access$3300(audio, item, trackInfo2);
	}
	
	@Override
	public final void onFailure(String html, int error) {
		// Only errors -3 and -1 store the html; other values leave lastBadHtml untouched.
		if (error == -3 || error == -1) {
			audio.lastBadHtml = html;
		}
	}
}
