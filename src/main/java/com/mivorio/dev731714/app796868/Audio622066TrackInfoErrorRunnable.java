/*
 * Removes the owner's dialog 3, then shows the unable_to_get_track_info string as a long toast,
 * using the owner as the toast's context.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622066TrackInfoErrorRunnable implements Runnable {
    final Audio622066 audio;

    Audio622066TrackInfoErrorRunnable(Audio622066 audio622066) {
        this.audio = audio622066;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
