/*
 * Runnable that removes managed dialog 3 from an Audio622020 activity and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class ErrorDialogTask implements Runnable {
    final Audio622020 audio;
    ErrorDialogTask(Audio622020 audio) {
        this.audio = audio;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
