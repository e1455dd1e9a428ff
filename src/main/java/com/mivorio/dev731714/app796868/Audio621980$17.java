package com.mivorio.dev731714.app796868;

final class Audio621980$17 implements TrackInfoListener
{
	final Audio621980 audio;
	final AudioItem item;

	Audio621980$17(Audio621980 audio2, AudioItem audioItem) {
		audio = audio2;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// All fields are filled in before setupForSite() and showDialog() run. A null trackInfo
		// blanks title, artist and album so the previous item's values do not carry over.
		audio.removeDialog(3);
		audio.clearSuccessAudioItem();
		audio.itemKey = item.key;
		if(trackInfo != null)
		{
			audio.title = trackInfo.title;
			audio.artist = trackInfo.artist;
			audio.album = trackInfo.album;
		}
		else
		{
			audio.title = "";
			audio.artist = "";
			audio.album = "";
		}
		audio.lyrics = "";
		audio.itemUrl = item.url;
		
		audio.setupForSite();

		audio.trackInfoLoaded = true;
        audio.resetStopTimer();
		audio.showDialog(2);
	};
}
