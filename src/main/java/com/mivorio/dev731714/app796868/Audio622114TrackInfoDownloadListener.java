/*
 * Forwards each metadata update for one audio item to the activity's showTrackInfo. On a failed
 * download it keeps the returned HTML only for codes -3 and -1.
 */
package com.mivorio.dev731714.app796868;

final class Audio622114TrackInfoDownloadListener implements TrackInfoListener
{
	final Audio622114 audio;
	final AudioItem item;

	Audio622114TrackInfoDownloadListener(Audio622114 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackInfo)
	{
		audio.showTrackInfo(item, trackInfo);
	}

	public final void onDownloadFailed(String strHtml, int nCode)
	{
		if ((nCode == -3) || (nCode == -1))
			audio.lastBadHtml = strHtml;
	}
}
