/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched; the literal
 * 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621973TrackInfoErrorRunnable implements Runnable
{
	final Audio621973 audio;

	Audio621973TrackInfoErrorRunnable(Audio621973 audio621973)
	{
		super();
		audio = audio621973;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
