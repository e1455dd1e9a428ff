/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using the
 * activity as the Toast context.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622115TrackInfoErrorRunnable
	implements Runnable
{
	Audio622115TrackInfoErrorRunnable(Audio622115 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		android.widget.Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio622115 audio;
}
