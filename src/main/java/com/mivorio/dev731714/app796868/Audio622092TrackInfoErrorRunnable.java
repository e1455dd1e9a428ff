/*
 * Handles a failed track-info lookup in Audio622092 by removing dialog 3 and showing a long toast
 * with the unable_to_get_track_info string.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622092TrackInfoErrorRunnable implements Runnable
{
    final Audio622092 audio;
    
    Audio622092TrackInfoErrorRunnable(final Audio622092 audio) {
            this.audio = audio;
    }
    
    @Override
    public final void run() {
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
