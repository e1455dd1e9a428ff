/*
 * Closes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622138TrackInfoErrorRunnable implements Runnable {
    final Audio622138 owner;

    Audio622138TrackInfoErrorRunnable(Audio622138 audio) {
        owner = audio;
    }

    @Override
    public void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
