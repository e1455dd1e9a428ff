/*
 * Dismisses dialog 3 and shows a long toast with the unable_to_get_track_info message, using the
 * Audio622033 screen as the toast context.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622033TrackInfoErrorRunnable implements Runnable {
    final Audio622033 audio;

    Audio622033TrackInfoErrorRunnable(Audio622033 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
