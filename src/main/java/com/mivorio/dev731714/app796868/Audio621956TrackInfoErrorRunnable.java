package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621956TrackInfoErrorRunnable implements Runnable {
	final Audio621956 outer;

	Audio621956TrackInfoErrorRunnable(Audio621956 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is removed first, as in the success paths.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}
}
