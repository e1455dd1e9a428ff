/*
 * Runnable that reports a failed track-info lookup. It removes dialog 3, then shows a long
 * unable_to_get_track_info toast, and opens no info dialog.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622109TrackInfoErrorRunnable implements Runnable {
    final Audio622109 outer;
    
    Audio622109TrackInfoErrorRunnable(Audio622109 audio) {
        super();
        
        outer = audio;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
