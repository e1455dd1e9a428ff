package com.mivorio.dev731714.app796868;

/**
 * Download callback bound to the one AudioItem it was created for.
 */
final class Audio622131$16 implements TrackLoader.DownloadListener
{
	private final AudioItem item;

	Audio622131$16(Audio622131 audio622131, AudioItem audioitem)
	{
		outer = audio622131;
		item = audioitem;
	}

	@Override
	public final void onDownloaded(TrackInfo2 trackinfo2)
	{
		Audio622131.access$3300(outer, item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 keep their text in lastBadHtml. Other codes are ignored.
		if (i == -3 || i == -1)
			outer.lastBadHtml = s;
	}

	private final Audio622131 outer;
}
