/*
 * Ties one AudioItem to an Audio621980. Updates go with the item to showTrackInfo, and failures
 * coded -3 or -1 store their text in lastBadHtml.
 */
package com.mivorio.dev731714.app796868;

final class Audio621980TrackInfoDownloadListener implements TrackInfoListener
{
	final Audio621980 audio;
	final AudioItem item;

	Audio621980TrackInfoDownloadListener(Audio621980 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo)
	{
		audio.showTrackInfo(item, trackInfo);
	}

	public final void onDownloadFailed(String msg, int status)
	{
		if(status == -3 || status == -1)
		{
			audio.lastBadHtml = msg;
		}
	}
}
