/*
 * Removes the owner's dialog 3, then shows the unable_to_get_track_info string as a long toast
 * with the owner as its context.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622080TrackInfoErrorRunnable implements Runnable {
    final Audio622080 audio;

    Audio622080TrackInfoErrorRunnable(Audio622080 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
