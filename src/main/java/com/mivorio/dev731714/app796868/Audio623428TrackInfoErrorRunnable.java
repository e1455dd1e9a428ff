package com.mivorio.dev731714.app796868;

import android.widget.Toast;

// tells the user that the track info could not be retrieved
final class Audio623428TrackInfoErrorRunnable implements Runnable {
    final Audio623428 outer;

    Audio623428TrackInfoErrorRunnable(Audio623428 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The outer activity serves as the Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
