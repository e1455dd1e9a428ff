/*
 * Failure handler for an Audio622379 track info request: removes dialog 3, then shows a long
 * toast, and leaves every track field unchanged.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622379TrackInfoErrorRunnable implements Runnable {
	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
	}
	Audio622379TrackInfoErrorRunnable(Audio622379 audio)
	{
		this.audio = audio;
	}
	
	final Audio622379 audio;
}
