/*
 * Runs when track info cannot be fetched: it removes dialog 3 and shows a long toast saying so. It
 * changes no track fields.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622371TrackInfoErrorRunnable implements Runnable {
    final Audio622371 audio;
    
    Audio622371TrackInfoErrorRunnable(Audio622371 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
