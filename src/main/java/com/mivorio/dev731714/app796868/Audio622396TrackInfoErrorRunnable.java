/*
 * Failure handler for an Audio622396 track info request: shows a long toast and leaves every track
 * field and pending reference unchanged.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622396TrackInfoErrorRunnable implements Runnable {
	final Audio622396 audio;

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio622396TrackInfoErrorRunnable(Audio622396 audio) {
		this.audio = audio;
	}
}
