/*
 * Closes dialog 3 and reports in a long toast that the track info could not be fetched. None of
 * the owner's track fields change.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622141TrackInfoErrorRunnable implements Runnable {
    final Audio622141 owner;

    Audio622141TrackInfoErrorRunnable(Audio622141 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The dialog is removed before the message appears.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
