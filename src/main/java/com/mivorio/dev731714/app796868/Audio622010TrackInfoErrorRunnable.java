/*
 * Removes dialog 3 from the Audio622010 activity and then shows the unable_to_get_track_info
 * toast; the track fields and showingTrackInfo are left as they were.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

    final class Audio622010TrackInfoErrorRunnable implements Runnable {
        final Audio622010 audio;

        Audio622010TrackInfoErrorRunnable(Audio622010 activity)
        {
            this.audio = activity;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed before the message appears.
            Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
        }
    }
