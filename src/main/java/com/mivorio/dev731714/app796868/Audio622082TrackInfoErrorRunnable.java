/*
 * Removes the owner's dialog 3, then shows the unable_to_get_track_info string as a long toast,
 * using the owner as the context.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622082TrackInfoErrorRunnable implements Runnable {

	private final Audio622082 audio;

	Audio622082TrackInfoErrorRunnable( final Audio622082 pAudio) {
		audio = pAudio;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
