/*
 * Removes dialog 3 from its owner, then shows unable_to_get_track_info as a toast.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622354TrackInfoErrorRunnable implements Runnable {

	final Audio622354 audio;

	Audio622354TrackInfoErrorRunnable(Audio622354 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		this.audio.removeDialog(3);

		// Duration 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
