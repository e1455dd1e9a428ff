/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, with the
 * activity as the toast's Context.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio623399TrackInfoErrorRunnable implements Runnable {


    Audio623399TrackInfoErrorRunnable(Audio623399 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio623399 audio;
}
