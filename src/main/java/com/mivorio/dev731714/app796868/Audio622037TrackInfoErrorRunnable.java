/*
 * Reports a failed track info fetch on the owning Audio622037 by dropping dialog 3 and showing the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622037TrackInfoErrorRunnable implements Runnable
{
  final Audio622037 outer;

  Audio622037TrackInfoErrorRunnable(Audio622037 audio)
  {
    this.outer = audio;
  }

  @Override
  public final void run()
  {
    // Removes dialog 3 before showing the failure message.
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
