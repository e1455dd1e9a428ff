/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622064TrackInfoErrorRunnable implements Runnable {
	final Audio622064 audio;
	
	Audio622064TrackInfoErrorRunnable(Audio622064 audio622064) {
		this.audio = audio622064;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		// A duration of 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
