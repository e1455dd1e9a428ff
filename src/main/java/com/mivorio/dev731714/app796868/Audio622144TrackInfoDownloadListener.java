package com.mivorio.dev731714.app796868;

final class Audio622144TrackInfoDownloadListener implements TrackInfoListener
{
	final Audio622144 audio;
	final AudioItem item;
	
	Audio622144TrackInfoDownloadListener(Audio622144 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo)
	{
		audio.showTrackInfo(item, trackInfo);
	}

	public final void onDownloadFailed(String html, int code)
	{
		// Only error codes -3 and -1 record the URL in lastBadHtml. All other codes are ignored.
		if (code == -3 || code == -1)
		{
			audio.lastBadHtml = html;
			return;
		} else
		{
			return;
		}
	}
}
