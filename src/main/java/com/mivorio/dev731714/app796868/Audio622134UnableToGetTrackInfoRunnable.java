/*
 * Removes dialog 3 from its owner, then shows the unable_to_get_track_info string as a long toast,
 * with the owner as the toast's context.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622134UnableToGetTrackInfoRunnable implements Runnable {

	final Audio622134 audio;

	Audio622134UnableToGetTrackInfoRunnable(Audio622134 Audio622134) {
		audio = Audio622134;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
