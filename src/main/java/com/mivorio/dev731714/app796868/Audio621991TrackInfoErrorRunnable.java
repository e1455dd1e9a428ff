/*
 * Closes dialog 3 on the Audio621991 activity and reports the failure with a long toast of
 * unable_to_get_track_info instead of opening the info dialog.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621991TrackInfoErrorRunnable
implements Runnable {
    final Audio621991 audio;

    Audio621991TrackInfoErrorRunnable(Audio621991 audio621991) {
        this.audio = audio621991;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
