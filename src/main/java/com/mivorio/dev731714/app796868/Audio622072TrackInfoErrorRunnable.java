package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622072TrackInfoErrorRunnable implements Runnable {

    final Audio622072 this$0;

    Audio622072TrackInfoErrorRunnable( final Audio622072 this$0 ) {
        this.this$0 = this$0;
    }

    /**
     * Removes dialog 3 and shows a long toast; duration 1 is Toast.LENGTH_LONG.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

}
