/*
 * Error path of a track info request. It shows unable_to_get_track_info in a long toast and leaves
 * the track fields and dialog 2 untouched.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622003TrackInfoErrorRunnable implements  Runnable{

    private final Audio622003 outer;

    Audio622003TrackInfoErrorRunnable( Audio622003 paramAudio622003 )
    {
        outer = paramAudio622003;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Closes dialog 3 first; 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
