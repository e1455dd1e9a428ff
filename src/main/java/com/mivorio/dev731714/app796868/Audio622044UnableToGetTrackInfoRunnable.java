/*
 * Removes the owner's dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622044UnableToGetTrackInfoRunnable implements Runnable {
    final Audio622044 owner;

    Audio622044UnableToGetTrackInfoRunnable(Audio622044 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
