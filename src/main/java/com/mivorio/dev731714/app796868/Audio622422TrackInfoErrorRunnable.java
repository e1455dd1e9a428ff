package com.mivorio.dev731714.app796868;

import android.widget.Toast;

// Reports that the track info could not be retrieved
final class Audio622422TrackInfoErrorRunnable
		implements Runnable {
	final Audio622422 activity;
	@Override
	public void run() {
		// Dialog 3 is closed before the long toast explains that no info is available.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	Audio622422TrackInfoErrorRunnable(Audio622422 activity) {
		super();
		this.activity = activity;
	}
}
