package com.mivorio.dev731714.app796868;

/**
 * Download callback bound to the one AudioItem it was created for.
 */
final class Audio622131TrackInfoDownloadListener implements TrackInfoListener
{
	private final AudioItem item;

	Audio622131TrackInfoDownloadListener(Audio622131 audio622131, AudioItem audioitem)
	{
		outer = audio622131;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoUpdated(StreamMetadata trackinfo2)
	{
		outer.showTrackInfo(item, trackinfo2);
	}

	public final void onDownloadFailed(String s, int i)
	{
		// Only error codes -3 and -1 keep their text in lastBadHtml. Other codes are ignored.
		if (i == -3 || i == -1)
			outer.lastBadHtml = s;
	}

	private final Audio622131 outer;
}
