/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622385TrackInfoErrorTask implements Runnable {
	final Audio622385 owner;

	Audio622385TrackInfoErrorTask(Audio622385 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
