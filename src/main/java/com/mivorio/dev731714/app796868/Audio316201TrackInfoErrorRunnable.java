/*
 * Ends a failed track info lookup on Audio316201: dialog 3 is dropped and a long toast reports it,
 * with no info dialog.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio316201TrackInfoErrorRunnable implements Runnable {

	final Audio316201 outer;

	Audio316201TrackInfoErrorRunnable(Audio316201 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
