/*
 * Failure path for a track-info request: dialog 3 is removed, then a long toast reports that the
 * info could not be fetched.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621935TrackInfoErrorRunnable implements Runnable {
	final Audio621935 _parent;

	Audio621935TrackInfoErrorRunnable(Audio621935 parent) {
		this._parent = parent;
	}

	@Override
	public final void run() {
		_parent.removeDialog(3);
		Toast.makeText(_parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
