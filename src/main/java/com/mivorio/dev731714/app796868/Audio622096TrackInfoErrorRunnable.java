/*
 * For a failed lookup, removes dialog 3 from Audio622096 and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622096TrackInfoErrorRunnable implements Runnable {

	final Audio622096 audio;

	Audio622096TrackInfoErrorRunnable(Audio622096 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
