/*
 * Closes dialog 3 on the Audio621993 activity and shows a long toast with unable_to_get_track_info
 * instead of the info dialog.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621993TrackInfoErrorRunnable implements Runnable {
    final Audio621993 audio;

    Audio621993TrackInfoErrorRunnable(Audio621993 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
