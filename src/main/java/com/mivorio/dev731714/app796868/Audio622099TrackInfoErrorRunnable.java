/*
 * Runnable that removes dialog 3 of Audio622099, then shows a long unable_to_get_track_info toast
 * instead of track info.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622099TrackInfoErrorRunnable
	implements Runnable
{
	final Audio622099 audio;

	Audio622099TrackInfoErrorRunnable(Audio622099 audio)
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
