package com.mivorio.dev731714.app796868;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 on its owner and shows a long toast telling the user the track
 * info could not be retrieved.
 */
final class TrackInfoErrorTask implements Runnable {
    final Audio621944 owner;

    TrackInfoErrorTask(Audio621944 audio621944) {
        this.owner = audio621944;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
