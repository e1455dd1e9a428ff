/*
 * When run, removes dialog 3 of the held Audio622002 and shows a long toast with the
 * unable_to_get_track_info string resource.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622002TrackInfoErrorRunnable
	implements Runnable {

	Audio622002TrackInfoErrorRunnable(Audio622002 audio_) {
		audio = audio_;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(
			audio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

	// Fields.

	final Audio622002 audio;

} // Audio622002TrackInfoErrorRunnable
