/*
 * When run, removes the owner's dialog 3, then shows a long unable_to_get_track_info toast with
 * the owner as its Context.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio623430TrackInfoErrorRunnable implements Runnable {
    final Audio623430 owner;

    Audio623430TrackInfoErrorRunnable(Audio623430 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
