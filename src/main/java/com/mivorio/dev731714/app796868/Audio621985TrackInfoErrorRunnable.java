/*
 * Closes dialog 3 on the Audio621985 activity and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621985TrackInfoErrorRunnable implements Runnable {

	final Audio621985 audio;

	Audio621985TrackInfoErrorRunnable(Audio621985 wax_outer) {
		this.audio = wax_outer;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
