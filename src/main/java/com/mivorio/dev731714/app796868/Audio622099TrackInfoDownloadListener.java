/*
 * Routes one AudioItem's track-info lookup back to Audio622099: updates go to showTrackInfo with
 * the item, and selected failures store the received text.
 */
package com.mivorio.dev731714.app796868;

final class Audio622099TrackInfoDownloadListener
	implements TrackInfoListener
{
	final Audio622099 audio;
	final AudioItem item;

	Audio622099TrackInfoDownloadListener(Audio622099 audio, AudioItem item)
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
		// Only these error codes keep the received text.
		if (code == -3 || code == -1)
		{
			// Any other code leaves lastBadHtml holding its earlier value.
			audio.lastBadHtml = html;
		}
	}
}
