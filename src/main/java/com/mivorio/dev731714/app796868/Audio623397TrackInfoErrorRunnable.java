/*
 * When run, removes the owning activity's dialog 3 and then tells the user, by a long toast, that
 * track info could not be retrieved.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio623397TrackInfoErrorRunnable implements Runnable {
    final Audio623397 audio;

    Audio623397TrackInfoErrorRunnable(Audio623397 audio623397) {
        this.audio = audio623397;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
