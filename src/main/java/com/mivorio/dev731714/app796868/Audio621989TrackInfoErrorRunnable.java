/*
 * Closes dialog 3 on the Audio621989, then shows a long toast saying track info could not be
 * fetched, leaving every field unchanged.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621989TrackInfoErrorRunnable implements Runnable {
	final Audio621989 audio;

	Audio621989TrackInfoErrorRunnable(Audio621989 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
