package com.mivorio.dev731714.app796868;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast with
 * unable_to_get_track_info.
 */
final class Audio622114TrackInfoErrorRunnable implements Runnable
{
	final Audio622114 audio;

	Audio622114TrackInfoErrorRunnable(Audio622114 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
