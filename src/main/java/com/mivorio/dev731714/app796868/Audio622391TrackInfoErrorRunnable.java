/*
 * Failure handler for an Audio622391 track info request: dismisses dialog 3 and shows a long
 * toast, and changes no track field or pending reference.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622391TrackInfoErrorRunnable implements Runnable {
	final Audio622391 audio;
	
	Audio622391TrackInfoErrorRunnable(Audio622391 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		// Dialog 2 is not shown here.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
