/*
 * Removes the owner's dialog 3, then shows the unable_to_get_track_info string as a long toast,
 * with the owner as context.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622072TrackInfoErrorRunnable implements Runnable {

    final Audio622072 audio;

    Audio622072TrackInfoErrorRunnable( final Audio622072 audio ) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
