/*
 * Closes dialog 3, then shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622136TrackInfoErrorRunnable implements Runnable {
    final Audio622136 audio;

    Audio622136TrackInfoErrorRunnable(Audio622136 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
