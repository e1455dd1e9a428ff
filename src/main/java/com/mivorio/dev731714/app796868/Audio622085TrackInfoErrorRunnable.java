/*
 * Runnable that removes dialog 3 of Audio622085 and shows unable_to_get_track_info as a toast;
 * duration 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622085TrackInfoErrorRunnable implements Runnable {
    final Audio622085 audio;
    
    Audio622085TrackInfoErrorRunnable(final Audio622085 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
