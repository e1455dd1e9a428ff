/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched; its duration 1 is the
 * value of Toast.LENGTH_LONG.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

    final class Audio622120TrackInfoErrorRunnable implements Runnable {
        Audio622120TrackInfoErrorRunnable(Audio622120 audio) {
            owner = audio;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
        }
        
        final Audio622120 owner;
    }
