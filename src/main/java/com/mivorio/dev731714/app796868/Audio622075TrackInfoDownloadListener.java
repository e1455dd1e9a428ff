/*
 * Relays each StreamMetadata update to audio.showTrackInfo with the stored item. A failure coded
 * -3 or -1 saves its html in lastBadHtml; other codes do nothing.
 */
package com.mivorio.dev731714.app796868;

final class Audio622075TrackInfoDownloadListener
	implements TrackInfoListener
{
	final Audio622075 audio;
	final AudioItem item;
	
	Audio622075TrackInfoDownloadListener(Audio622075 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata info)
	{
		this.audio.showTrackInfo(this.item, info);
	}

	public final void onDownloadFailed(String html, int code)
	{
		if ((code == -3) || (code == -1))
		{
			this.audio.lastBadHtml = html;
		}
	}
}
