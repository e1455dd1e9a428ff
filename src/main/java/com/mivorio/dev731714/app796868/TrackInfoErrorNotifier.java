/*
 * Runnable that removes the owner's dialog 3, then shows a long toast with
 * unable_to_get_track_info, using the owner as its context.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    TrackInfoErrorNotifier(Audio622124 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio622124 owner;
}
