package com.mivorio.dev731714.app796868;

/**
 * Hands a completed download for this item back to audio.
 */
final class Audio622099TrackInfoDownloadListener
	implements TrackInfoListener
{
	final Audio622099 audio;
	final AudioItem item;

	Audio622099TrackInfoDownloadListener(Audio622099 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackinfo2)
	{
		audio.showTrackInfo(item, trackinfo2);
	}

	public final void onDownloadFailed(String s, int i)
	{
		// Only these error codes keep the received text.
		if (i == -3 || i == -1)
		{
			audio.lastBadHtml = s;
		}
	}
}
