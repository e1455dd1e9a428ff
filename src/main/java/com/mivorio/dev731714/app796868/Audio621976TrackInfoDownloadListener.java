/*
 * Binds one AudioItem to a TrackInfoDownloader download for Audio621976. Success passes the result
 * with the item to applyTrackInfo, and errors -3 or -1 keep their text in errorMessage.
 */
package com.mivorio.dev731714.app796868;

final class Audio621976TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener
{
	final Audio621976 audio;
	final AudioItem item;

	Audio621976TrackInfoDownloadListener(Audio621976 audio621976, AudioItem audioItem)
	{
		this.audio = audio621976;
		this.item = audioItem;
	}

	@Override
	public final void onSuccess(TrackInfo2 trackInfo2)
	{
		audio.applyTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		if(i == -3 || i == -1)
		{
			audio.errorMessage = s;
		}
	}
}
