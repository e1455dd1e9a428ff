package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622021TrackInfoErrorRunnable implements Runnable {
    final Audio622021 audio;
    
    Audio622021TrackInfoErrorRunnable(final Audio622021 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay up
        // after the failure.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
