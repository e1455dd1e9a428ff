/*
 * Removes dialog 3 from Audio623386 and shows the unable_to_get_track_info message in a long
 * toast.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio623386TrackInfoErrorRunnable
	implements Runnable {

	final Audio623386 audio;
	
	Audio623386TrackInfoErrorRunnable(final Audio623386 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		
		this.audio.removeDialog(3);
		Toast.makeText(
				this.audio,
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
