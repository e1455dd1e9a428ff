package com.mivorio.dev731714.app796868;

final class Audio621980$16 implements TrackInfoDownloader.DownloadListener
{
	final Audio621980 audio;
	final AudioItem item;

	Audio621980$16(Audio621980 audio2, AudioItem audioItem) {
		audio = audio2;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		audio.onGetTrackInfoCompleted(item, trackInfo);
	}

	@Override
	public final void onStatus(String msg, int status)
	{
		// Only statuses -3 and -1 store msg as the redirect URL. Other statuses are ignored.
		if(status == -3 || status == -1)
		{
			audio.redirectUrl = msg;
		}
	}
}
