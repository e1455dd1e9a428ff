package com.mivorio.dev731714.app796868;

import android.widget.Toast;

// Runnable used by Audio622016 when the track info could not be obtained
final class Audio622016TrackInfoErrorRunnable implements Runnable {
	
	final Audio622016 audio;

	Audio622016TrackInfoErrorRunnable(Audio622016 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed, and a toast is shown instead of dialog 2.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
