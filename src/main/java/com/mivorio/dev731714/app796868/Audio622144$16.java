package com.mivorio.dev731714.app796868;

// ***** ANONYMOUS INNER CLASS
final class Audio622144$16 implements TrackLoader.DownloadListener
{
	final Audio622144 audio;
	final AudioItem item;
	
	Audio622144$16(Audio622144 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2)
	{
		Audio622144.access$3300(audio, item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 record the URL in lastBadUrl. All other codes are ignored.
		if (i == -3 || i == -1)
		{
			audio.lastBadUrl = s;
			return;
		} else
		{
			return;
		}
	}
}
