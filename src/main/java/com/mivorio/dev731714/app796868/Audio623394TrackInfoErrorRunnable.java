/*
 * When run, removes the owning activity's dialog 3, then shows a long unable_to_get_track_info
 * toast.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio623394TrackInfoErrorRunnable implements Runnable {
    /**
     * Serves as both the dialog owner and the toast's Context.
     */
    final Audio623394 audio;

    Audio623394TrackInfoErrorRunnable(Audio623394 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Replaces the info dialog with a long toast.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
