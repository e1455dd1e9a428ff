/*
 * Closes dialog 3 on the Audio621992 activity, then builds and shows a long toast with
 * unable_to_get_track_info.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621992TrackInfoErrorRunnable implements Runnable 
{
	Audio621992TrackInfoErrorRunnable(Audio621992 audio) {
		this.audio = audio;
	}

	final Audio621992 audio;
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast t = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		t.show();
	}
}
