/*
 * When run, removes dialog 3 of the held Audio621996 and then shows a long toast with the
 * unable_to_get_track_info string resource.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621996TrackInfoErrorRunnable
   implements Runnable
{
   final Audio621996 audio;

   Audio621996TrackInfoErrorRunnable(Audio621996 audio621996)
   {
      this.audio = audio621996;
   }

   @Override
   public final void run()
   {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
