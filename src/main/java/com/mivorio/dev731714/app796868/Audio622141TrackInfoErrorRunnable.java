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
        // A duration of 1 is Toast.LENGTH_LONG. The dialog is removed before the message appears.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
