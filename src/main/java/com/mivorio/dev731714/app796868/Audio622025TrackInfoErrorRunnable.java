package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622025TrackInfoErrorRunnable implements Runnable {

	final Audio622025 this$0;

	Audio622025TrackInfoErrorRunnable(Audio622025 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast that track info could not be obtained.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
