/*
 * Removes dialog 3 from the Audio622019 instance and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622019UnableToastTask implements Runnable {
	
	private final Audio622019 audio;
	
	Audio622019UnableToastTask(Audio622019 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
