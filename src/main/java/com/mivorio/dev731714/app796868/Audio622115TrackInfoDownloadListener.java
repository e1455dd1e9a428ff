package com.mivorio.dev731714.app796868;

final class Audio622115TrackInfoDownloadListener implements TrackInfoListener
{
	final Audio622115 audio;
	final AudioItem item;
	
	Audio622115TrackInfoDownloadListener(final Audio622115 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo)
	{
		audio.showTrackInfo(item, trackInfo);
	}

	public final void onDownloadFailed(String url, int code)
	{
		// Only codes -3 and -1 record the URL as the last bad URL; other codes are ignored.
		if (((code == -3) 
			|| (code == -1)))
		{
			audio.lastBadUrl = url;
		}
	}
}
