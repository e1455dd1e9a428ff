/*
 * Failure path for track info: run removes dialog 3, then shows a long toast; no track fields
 * change.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622060TrackInfoErrorRunnable implements Runnable {

    final Audio622060 owner;

    Audio622060TrackInfoErrorRunnable(Audio622060 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
