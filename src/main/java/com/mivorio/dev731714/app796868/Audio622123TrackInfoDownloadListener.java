/*
 * Download callback tied to one AudioItem. It forwards a loaded result with that item to
 * Audio622123 and keeps error text on the activity.
 */
package com.mivorio.dev731714.app796868;

final class Audio622123TrackInfoDownloadListener
	implements TrackLoader.DownloadListener
{
	final Audio622123 activity;
	final AudioItem item;

	Audio622123TrackInfoDownloadListener(Audio622123 audio622123, AudioItem audioitem)
	{
		activity = audio622123;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 trackinfo2)
	{
		Audio622123.access$3300(activity, item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -1 and -3 store the message. All other codes are ignored.
		if (i != -3)
		{
			// Any code other than -3 lands here: only -1 stores the text before returning, while
			// -3 falls through to the store below.
			if (i == -1)
			{
				activity.errorMessage = s;
			}
			return;
		}
		activity.errorMessage = s;
	}
}
