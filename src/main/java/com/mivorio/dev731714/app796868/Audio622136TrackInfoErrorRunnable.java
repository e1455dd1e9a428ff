package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622136TrackInfoErrorRunnable implements Runnable {
    final Audio622136 this$0;

    Audio622136TrackInfoErrorRunnable(Audio622136 this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
