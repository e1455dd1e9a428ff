package com.mivorio.dev731714.app796868;

// ***** ANONYMOUS INNER CLASS
final class Audio622144TrackInfoDownloadListener implements TrackInfoListener
{
	final Audio622144 audio;
	final AudioItem item;
	
	Audio622144TrackInfoDownloadListener(Audio622144 audio1, AudioItem audioitem)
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
		// Only error codes -3 and -1 record the URL in lastBadHtml. All other codes are ignored.
		if (i == -3 || i == -1)
		{
			audio.lastBadHtml = s;
			return;
		} else
		{
			return;
		}
	}
}
