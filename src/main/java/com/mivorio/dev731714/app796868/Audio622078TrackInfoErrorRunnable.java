/*
 * On track-info failure, run removes the owner's dialog 3 and shows a long toast, changing no
 * track-info fields.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622078TrackInfoErrorRunnable implements Runnable {
	final Audio622078	owner;


	Audio622078TrackInfoErrorRunnable (Audio622078 audio622078) {
		owner = audio622078;
	}


	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
