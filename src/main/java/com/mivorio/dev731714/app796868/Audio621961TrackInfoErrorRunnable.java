/*
 * Runnable that removes dialog 3 from the given Audio621961 and shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621961TrackInfoErrorRunnable implements Runnable {
    final Audio621961 audio;

    Audio621961TrackInfoErrorRunnable(Audio621961 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
