/*
 * Dismisses dialog 3 and shows a long toast with the unable_to_get_track_info string, with the
 * Audio622050 screen as context.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622050TrackInfoErrorRunnable implements Runnable {

    final Audio622050 audio622050;

    Audio622050TrackInfoErrorRunnable(Audio622050 audio622050) {
        this.audio622050 = audio622050;
    }

    @Override
    public final void run() {
        audio622050.removeDialog(3);
        Toast.makeText(audio622050, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
