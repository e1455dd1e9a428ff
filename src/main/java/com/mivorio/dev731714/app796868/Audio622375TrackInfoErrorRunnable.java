package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622375TrackInfoErrorRunnable implements Runnable {

    Audio622375TrackInfoErrorRunnable(Audio622375 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Only dialog 3 is removed and no track fields change.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio622375 owner;
}
