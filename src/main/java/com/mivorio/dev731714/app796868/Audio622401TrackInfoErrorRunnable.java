/*
 * Failure handler for an Audio622401 track info request: closes dialog 3, then shows a long toast,
 * and leaves track fields and pending references as they were.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622401TrackInfoErrorRunnable implements Runnable {
    final Audio622401 audio;

    Audio622401TrackInfoErrorRunnable(Audio622401 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
