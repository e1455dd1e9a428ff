/*
 * When run, removes the activity's dialog 3, then shows the unable_to_get_track_info toast.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio623432TrackInfoErrorRunnable implements Runnable {
    final Audio623432 audio;

    Audio623432TrackInfoErrorRunnable(Audio623432 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
