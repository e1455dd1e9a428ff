/*
 * Runs when the track info is unavailable: dialog 3 is removed and a long toast reports the
 * failure.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621976TrackInfoErrorRunnable implements Runnable
{
	final Audio621976 audio;

	Audio621976TrackInfoErrorRunnable(Audio621976 audio621976) {this.audio = audio621976;}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
