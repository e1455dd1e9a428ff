package com.mivorio.dev731714.app796868;

final class Audio622115$16 implements TrackLoader.DownloadListener
{
	final Audio622115 audio;
	final AudioItem item;
	
	Audio622115$16(final Audio622115 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo)
	{
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String item, int mode)
	{
		// Only modes -3 and -1 record the item as the last bad URL; other modes are ignored.
		if (((mode == -3) 
			|| (mode == -1)))
		{
			audio.lastBadUrl = item;
		}
	}
}
