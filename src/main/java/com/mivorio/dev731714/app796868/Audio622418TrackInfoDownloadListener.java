package com.mivorio.dev731714.app796868;

//	Listener for the track info and download results of a stream info task
final class Audio622418TrackInfoDownloadListener
	implements TrackInfoListener
{
	final Audio622418 audio;
	final AudioItem item;

	Audio622418TrackInfoDownloadListener(Audio622418 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo)
	{
		audio.showTrackInfo(item, trackInfo);
	}

	public final void onDownloadFailed(String html, int downloadStatus)
	{
		//	keep the html returned with these two download statuses
		if (downloadStatus == -3 ||
				downloadStatus == -1)
		{
			// Only the most recent html is kept. Any other status leaves lastBadHtml unchanged.
			audio.lastBadHtml = html;
		}
	}
}
