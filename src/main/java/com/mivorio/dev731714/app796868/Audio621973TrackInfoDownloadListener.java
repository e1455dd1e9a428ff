/*
 * Routes a track info download back to Audio621973: a loaded result goes to showTrackInfo with the
 * item captured at construction, and certain error codes record the failing URL.
 */
package com.mivorio.dev731714.app796868;

final class Audio621973TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener
{
	final Audio621973 audio;

	final AudioItem item;

	Audio621973TrackInfoDownloadListener(Audio621973 audio621973, AudioItem audioitem)
	{
		super();
		audio = audio621973;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(DownloadedTrackInfo downloadedTrackInfo)
	{
		Audio621973.showTrackInfo(audio, item, downloadedTrackInfo);
	}

	@Override
	public final void onDownloadError(String s, int i)
	{
		// Only codes -3 and -1 record the URL as lastBadUrl. Other codes are ignored.
		if (i == -3 || i == -1)
		{
			audio.lastBadUrl = s;
		}
	}
}
