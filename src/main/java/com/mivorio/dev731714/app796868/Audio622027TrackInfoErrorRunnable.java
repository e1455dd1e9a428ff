/*
 * Runnable that closes dialog 3 of the held Audio622027 and shows a long toast saying track info
 * could not be obtained.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622027TrackInfoErrorRunnable implements Runnable {
    final Audio622027 audio;

    Audio622027TrackInfoErrorRunnable(Audio622027 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
