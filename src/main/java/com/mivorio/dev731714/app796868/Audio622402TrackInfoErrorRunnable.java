/*
 * A runnable that closes dialog 3 and shows a long toast reporting that track information could
 * not be fetched.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622402TrackInfoErrorRunnable implements Runnable {
	final Audio622402 audio;

	Audio622402TrackInfoErrorRunnable(final Audio622402 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
