/*
 * Error path that closes dialog 3 and shows a long toast. Unlike the fallback, it sets no track
 * fields and opens no dialog.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

/**
 * Failure path.
 */
final class Audio622130TrackInfoErrorRunnable implements Runnable {
	final Audio622130 owner;
	
	Audio622130TrackInfoErrorRunnable(Audio622130 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
