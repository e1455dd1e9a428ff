/*
 * Removes dialog 3 from Audio622025 and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622025TrackInfoErrorRunnable implements Runnable {

	final Audio622025 audio;

	Audio622025TrackInfoErrorRunnable(Audio622025 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
