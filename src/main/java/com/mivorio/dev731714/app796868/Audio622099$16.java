package com.mivorio.dev731714.app796868;

/**
 * Hands a completed download for this item back to audio.
 */
final class Audio622099$16
	implements TrackLoader.DownloadListener
{
	final Audio622099 audio;
	final AudioItem item;

	Audio622099$16(Audio622099 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onDownloaded(TrackInfo2 trackinfo2)
	{
		Audio622099.access$3300(audio, item, trackinfo2);
	}

	@Override
	public final void onDownloadFailed(String s, int i)
	{
		// Only these error codes keep the received text.
		if (i == -3 || i == -1)
		{
			audio.lastBadHtml = s;
		}
	}
}
