/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; nothing else
 * changes.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622132TrackInfoErrorRunnable implements Runnable {
	
	final Audio622132 audio;
	
	Audio622132TrackInfoErrorRunnable(Audio622132 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
