/*
 * Drops dialog 3 and shows a long toast saying the track info could not be fetched; the literal 1
 * is Toast.LENGTH_LONG.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621977TrackInfoErrorRunnable implements Runnable {
   Audio621977TrackInfoErrorRunnable(Audio621977 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }

   final Audio621977 outer;
}
