/*
 * Listener bound to one item: track-info updates are shown on the activity for that item, and only
 * some download failures keep the returned HTML.
 */
package com.mivorio.dev731714.app796868;

final class TrackDownloadCallback implements TrackInfoListener
{
	final Audio621983 audio;
	final AudioItem item;
	
	TrackDownloadCallback(final Audio621983 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
	
	@Override
	public final void onTrackInfoUpdated(final StreamMetadata trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }
	
	public final void onDownloadFailed(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 store the HTML; any other code leaves the earlier lastBadHtml as it
        // was.
        if (n == -3 || n == -1) {
        	this.audio.lastBadHtml = lastBadHtml;
        }
    }
}
