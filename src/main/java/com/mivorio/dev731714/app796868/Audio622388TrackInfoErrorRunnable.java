/*
 * Removes dialog 3 from its owner, then shows the unable_to_get_track_info string as a long toast;
 * no track fields are touched.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622388TrackInfoErrorRunnable implements Runnable {

    Audio622388TrackInfoErrorRunnable(Audio622388 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio622388 owner;
}
