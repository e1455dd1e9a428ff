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
        // Dialog 3 is removed first so it does not stay up after the failure.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
