/*
 * Closes dialog 3, then shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621984TrackInfoErrorRunnable implements Runnable {
    final Audio621984 audio;

    Audio621984TrackInfoErrorRunnable(Audio621984 p1) {
        this.audio = p1;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
