/*
 * Failure path of a track info lookup. It shows unable_to_get_track_info as a long toast, opens no
 * dialog 2 and leaves the track fields unchanged.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621999TrackInfoErrorRunnable implements Runnable {
    final Audio621999 audio;

    Audio621999TrackInfoErrorRunnable(Audio621999 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dismisses dialog 3 first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
