/*
 * Posted when track info for an item cannot be fetched. It tells the user through a toast instead
 * of the info dialog, and leaves every track field as it was.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622001TrackInfoErrorRunnable implements Runnable {
    final Audio622001 audio;

    Audio622001TrackInfoErrorRunnable(final Audio622001 audio) {
        this.audio = audio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.audio.removeDialog(3);
        // Removes dialog 3 and shows a long toast.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
