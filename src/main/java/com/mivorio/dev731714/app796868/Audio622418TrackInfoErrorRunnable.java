/*
 * Removes dialog 3 from Audio622418 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622418TrackInfoErrorRunnable
	implements Runnable
{
	final Audio622418 audio;

	Audio622418TrackInfoErrorRunnable(Audio622418 audio)
	{
		super();
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
