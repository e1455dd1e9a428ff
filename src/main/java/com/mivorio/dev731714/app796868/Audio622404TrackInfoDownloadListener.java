/*
 * Forwards track info for one item to Audio622404.showTrackInfo and, when a download fails with
 * status -3 or -1, keeps the returned html in lastBadHtml; any other status changes nothing.
 */
package com.mivorio.dev731714.app796868;

final class Audio622404TrackInfoDownloadListener
implements TrackInfoListener
{
	final Audio622404 audio;
	final AudioItem item;
	
	Audio622404TrackInfoDownloadListener(Audio622404 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoUpdated(StreamMetadata info)
	{
		audio.showTrackInfo(item, info);
	}
	
	public final void onDownloadFailed(String html, int responseCode)
	{
		
		if (responseCode == -3 || responseCode == -1) 
				audio.lastBadHtml = html;
	}
}
